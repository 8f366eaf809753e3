package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.util.DateUtil;
import br.com.selranix.certisigner.util.Utilities;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.certificate.CertificatePath;
import br.com.esec.sdk.certificate.CertificateStatus;
import br.com.esec.sdk.manager.CertificateManager;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe que armazena informa????es de um certificado digital
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class CertificateInformation implements Serializable {

    //--------------------
    // - Constantes
    //--------------------
    /**
     * Logger
     */
    private static Logger logger = LoggerFactory.getLogger(CertificateInformation.class);
    
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -224958204758301040L;

    //--------------------
    // - Atributos
    //--------------------

    /**
     * Dados do assunto
     */
    private String subject = "";

    /**
     * CommonName do assunto
     */
    private String subjectCommonName = "";

    /**
     * Indica se o certificado contem dados da Pessoa JURIDICA
     */
    private boolean pj = false;

    /**
     * Indica o upn do certificado
     */
    private String upn = "";

    /**
     * Indica o CEI do certificado
     */
    private String cei = "";

    /**
     * Indica o responsavel do certificado
     */
    private String responsible = "";

    /**
     * Indica o CPF do certificado
     */
    private String cpf = "";

    /**
     * Indica o RG do certificado
     */
    private String rg = "";

    /**
     * Indica o email do certificado
     */
    private String email = "";

    /**
     * Dados do emissor do certificado
     */
    private String issuer = "";

    /**
     * CommonName do emissor do certificado
     */
    private String issuerCommonName = "";

    /**
     * Indica se o certificado esta encadeado a ICP Brasil
     */
    private boolean icp = false;

    /**
     * Numero de serie do certificado
     */
    private String serialNumber = "";

    /**
     * Data de emiss???ao do certificado
     */
    private Date issueDate = null;

    /**
     * Data de emiss???ao do certificado (formatada)
     */
    private String issueDateStr = "";

    /**
     * Data de expira???ao do certificado
     */
    private Date expiryDate = null;

    /**
     * Data de expira???ao do certificado (formatada)
     */
    private String expiryDateStr = "";

    /**
     * Data de nascimento do responsavel
     */
    private Date birthDate = null;

    /**
     * Data de nascimento do responsavel (formatada)
     */
    private String birthDateStr = "";

    /**
     * Orgao emissor responsavel pelo certificado
     */
    private String issuingAgency = "";

    /**
     * Tipo do certificado
     */
    private String certificateType = "";

    /**
     * Identificador politica do certificado
     */
    private String policyOID = "";

    /**
     * Descricao da politica do certificado
     */
    private String policyOIDDescription = "";

    /**
     * Certificado valido
     */
    private boolean valid = true;

    /**
     * Numero do titulo de eleitor
     */
    private String voterRegistration = "";

    /**
     * Zona eleitoral
     */
    private String voterZone = "";

    /**
     * Secao eleitoral
     */
    private String voterSession = "";

    /**
     * Local
     */
    private String voterCity = "";

    /**
     * UF do titulo de eleitor
     */
    private String voterState = "";

    /**
     * Valor do pis
     */
    private String pis = "";

    /**
     * Estado do CEI
     */
    private String state = "";

    /**
     * Indica o CNPJ do certificado
     */
    private String cnpj = "";

    /**
     * Indica a razao social da empresa
     */
    private String corporateName = "";

    /**
     * Indica se o certificado ja expirou
     */
    private boolean expired = false;

    /**
     * Indica se o certificado foi revogado
     */
    private boolean revoked = false;

    /**
     * Indica se a cadeia de confianca do certificado esta ok
     */
    private boolean chainOfTrustOk = true;

    /**
     * Numero de certificados (NIVEIS) na cadeia de certificados
     */
    private Integer chainCount = 0;

    /**
     * Certificado Raiz
     */
    private boolean root = false;

    /**
     * Certificado onde o titular nao de um Certificate Authority
     */
    private boolean endEntity = false;
    
    /**
     * Tipo de validação realizada
     */
    private String validationType = "";
         
    /**
     * Data da revogação (se houver)    
     */
    private Date revocationDate = null;
    
    /**
     * Número da CRL (Certificate Revocation List) quando houver um certificado revogado    
     */
    private BigInteger crlNumber = null;

    /**
     * Indica as informa????oes da cadeia de certificados
     */
    private List<CertificateInformation> certificateChain = null;

    /**
     * Informa????es extras do certificado
     */
    @XmlTransient
    private ExtendedInformation extendedInformation = null;

    /**
     * Certificado X509CertificateImpl. Necessario para reconstruir a cadeia de certificados
     */
    @XmlTransient
    private X509CertificateImpl cert = null;

    //--------------------
    // - M????todos Personalizados
    //--------------------
    /**
     * Construtor
     */
    CertificateInformation() {
        
        // The anonymous class is built only when trace logging is on and yields this constructor's
        // parameter types. Logging failures are ignored so the instance is always created.
        if (logger.isTraceEnabled()) {
            try {
                // Classe anônima usada para obter o construtor corrente
                Utilities.printLogConstructor(logger, new Object() {}.getClass().getEnclosingConstructor().getParameterTypes());
            } catch (Exception e) {
            }
        }
        
    }

    /**
     * Retorna a quantidade de certificados na cadeia deste certificado, incluindo o mesmo
     * 
     * @return {@link #chainCount}
     */
    public final Integer getChainCount() {
        // Starts at 0 and changes only when the chain is set or built, so it stays 0 until
        // getCertificateChain or setCertificateChain has filled the chain.
        return chainCount;
    }

    /**
     * Retorna o objeto de contextualiza????ao
     * 
     * @return  {@link #extendedInformation}
     */
    public final ExtendedInformation getExtendedInformation() {
        return this.extendedInformation;
    }

    /**
     * Seta o objeto de contextualiza????ao
     * 
     * @param extendedInformation 
     *             N/A
     */
    public final void setExtendedInformation(final ExtendedInformation extendedInformation) {
        this.extendedInformation = extendedInformation;
    }

    /**
     * Retorna o respons????vel
     * 
     * @return {@link #responsible}
     */
    public final String getResponsible() {
        return this.responsible;
    }

    /**
     * Seta o respons????vel
     * 
     * @param responsible
     *             N/A
     */
    final void setResponsible(final String responsible) {
        this.responsible = responsible;
    }

    /**
     * Retorna um bool com a informa????o se o certificado expirado
     * 
     * @return {@link #expired}
     */
    public final boolean isExpired() {
        return expired;
    }

    /**
     * Seta a informa????o se o certificado expirado
     * 
     * @param expired
     *             N/A
     */
    public final void setExpired(final boolean expired) {
        this.expired = expired;
    }

    /**
     * Getter da revogação
     * 
     * @return {@link #revoked}
     */
    public final boolean isRevoked() {
        return revoked;
    }

    /**
     * Setter da revogação
     * 
     * @param revoked
     */
    public final void setRevoked(final boolean revoked) {
        this.revoked = revoked;
    }

    /**
     * Retorna um bool com a informação se o certificado é de Pessoa Juridica
     * 
     * @return {@link #pj}
     */
    public final boolean isPj() {
        return this.pj;
    }

    /**
     * Retorna um bool com a informa????o se o certificado possui dados de CNPJ
     * 
     * @return {@link #pj}
     */
    public final boolean hasPjInfo() {
        // Reads the same flag as isPj; both report the value last given to setPjInfo.
        return this.pj;
    }

    /**
     * Seta a informa????o se o certificado Pessoa Juridica
     * 
     * @param pj
     *             N/A
     */
    final void setPjInfo(final boolean pj) {
        this.pj = pj;
    }

    /**
     * Retorna um bool com a informa????o se a chain do certificado est???a ok
     * 
     * @return {@link #chainOfTrustOk}
     */
    public final boolean isChainOfTrustOk() {
        return chainOfTrustOk;
    }

    /**
     * Seta a informa????o de chain ok
     * 
     * @param chainOfTrustOk
     *             N/A
     */
    public final void setChainOfTrustOk(final boolean chainOfTrustOk) {
        this.chainOfTrustOk = chainOfTrustOk;
    }

    /**
     * Obt????m o CEI
     * 
     * @return {@link #cei}
     */
    public final String getCei() {
        return cei;
    }

    /**
     * Defini o CEI
     * 
     * @param cei
     *            N/A
     */
    final void setCei(final String cei) {
        this.cei = cei;
    }

    /**
     * Obt????m o emissor do certificado
     * 
     * @return Emissor do certificado
     */
    public final String getIssuerCommonName() {
        return issuerCommonName;
    }

    /**
     * Defini o emissor do certificado
     * 
     * @param issuerCommonName
     *             N/A
     */
    public final void setIssuerCommonName(final String issuerCommonName) {
        this.issuerCommonName = issuerCommonName;
    }

    /**
     * Obt????m o UPN do certificado
     * 
     * @return {@link #upn}
     */
    public final String getUpn() {
        return upn;
    }

    /**
     * Defini o UPN do certificado
     * 
     * @param upn
     *            N/A
     */
    final void setUpn(final String upn) {
        this.upn = upn;
    }

    /**
     * Obt????m o CPF
     * 
     * @return {@link #cpf}
     */
    public final String getCpf() {
        return cpf;
    }

    /**
     * Defini o CPF do certificado
     * 
     * @param cpf
     *            N/A
     */
    final void setCpf(final String cpf) {
        this.cpf = cpf;
    }

    /**
     * Obt????m o RG
     * 
     * @return {@link #rg}
     */
    public final String getRg() {
        return rg;
    }

    /**
     * Defini o RG do certificado
     * 
     * @param rg
     *            N/A
     */
    final void setRg(final String rg) {
        this.rg = rg;
    }

    /**
     * Obt????m o e-mail
     * 
     * @return {@link #email}
     */
    public final String getEmail() {
        return email;
    }

    /**
     * Defini o e-mail do certificado
     * 
     * @param email
     *            N/A
     */
    final void setEmail(final String email) {
        this.email = email;
    }

    /**
     * Obt????m a informa????o do "Issuer" do certificado
     * 
     * @return {@link #issuer}
     */
    public final String getIssuer() {
        return issuer;
    }

    /**
     * Defini a informa????o do "Issuer" do certificado
     * 
     * @param issuer
     *            N/A
     */
    final void setIssuer(final String issuer) {
        this.issuer = issuer;
    }

    /**
     * Obt????m a informa????o do "Subject" do certificado
     * 
     * @return {@link #subject}
     */
    public final String getSubject() {
        return subject;
    }

    /**
     * Defini a informa????o do "Subject" do certificado
     * 
     * @param subject
     *            N/A
     */
    public final void setSubject(final String subject) {
        this.subject = subject;
    }

    /**
     * Obt????m o commomName do subject
     * 
     * @return CommonName do subjetc
     */
    public final String getSubjectCommonName() {
        return subjectCommonName;
    }

    /**
     * Seta o commomName do Subject
     * 
     * @param subjectCommonName
     *             N/A
     */
    public final void setSubjectCommonName(final String subjectCommonName) {
        this.subjectCommonName = subjectCommonName;
    }

    /**
     * Obt????m o status de ICP do certificado
     * 
     * @return {@link #icp}
     * @deprecated  use hasIcpInfo 
     */
    @Deprecated
    public final boolean isIcp() {
        // Reads the same field as hasIcpInfo and is kept only as a deprecated alias.
        return this.icp;
    }
    
    /**
     * Obtem a informação de que o certificado está encadeado a ICP Brasil
     * @return {@link #isIcp()}
     */
    public final boolean hasIcpInfo() {
        return this.icp;
    }

    /**
     * Defini o status de ICP do certificado
     * 
     * @param icp
     *            N/A
     */
    final void setIcpInfo(final boolean icp) {
        this.icp = icp;
    }

    /**
     * Obt????m o n???mero de s???rie do certificado
     * 
     * @return Certificate serial number
     */
    public final String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Defini o n???mero de s???rie do certificado
     * 
     * @param serialNumber
     *            N/A
     */
    final void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Obt????m a data de emiss????o do certificado
     * 
     * @return {@link #issueDate}
     */
    public final Date getIssueDate() {
        return issueDate;
    }

    /**
     * Obt????m a data de emiss????o do certificado formatada
     * 
     * @return {@link #issueDateStr}
     */
    public final String getIssueDateStr() {
        return issueDateStr;
    }

    /**
     * Defini a data de emiss????o do certificado e data formatada
     * 
     * @param issueDate
     *            N/A
     */
    final void setIssueDate(final Date issueDate) {
        // The formatted text is derived from the same date before the field is stored, so both
        // always describe one value. Assign the date only through this method to keep the pair in
        // step.
        this.issueDateStr = DateUtil.getDateDDsMMsYYYY(issueDate);
        this.issueDate = issueDate;
    }

    /**
     * Obt????m a data de expira????o do certificado da forma formatada
     * 
     * @return {@link #expiryDateStr}
     */
    public final String getExpiryDateStr() {
        return expiryDateStr;
    }

    /**
     * Obt????m a data de expira????o do certificado
     * 
     * @return {@link #expiryDate}
     */
    public final Date getExpiryDate() {
        return expiryDate;
    }

    /**
     * Defini a data de expira????o do certificado e data formatada
     * 
     * @param expiryDate
     *            N/A
     */
    final void setExpiryDate(final Date expiryDate) {
        // Same pairing as the issue date: the text and the Date are set together here and nowhere
        // else.
        this.expiryDateStr = DateUtil.getDateDDsMMsYYYY(expiryDate);
        this.expiryDate = expiryDate;
    }

    /**
     * Obt????m a data de nascimento do certificado formatada
     * 
     * @return birthDateStr
     */
    public final String getBirthDateStr() {
        return birthDateStr;
    }

    /**
     * Obt????m a data de nascimento do certificado
     * 
     * @return birthDate
     */
    public final Date getBirthDate() {
        return birthDate;
    }

    /**
     * Defini a data de nascimento do certificado e data formatada
     * 
     * @param birthDate
     *            N/A
     */
    final void setBirthDate(final Date birthDate) {
        // Same pairing as the issue date: the text and the Date are set together here and nowhere
        // else.
        this.birthDateStr = DateUtil.getDateDDsMMsYYYY(birthDate);
        this.birthDate = birthDate;
    }

    /**
     * Obt????m a ag???ncia emissora do certificado
     * 
     * @return Issuing agency
     */
    public final String getIssuingAgency() {
        return issuingAgency;
    }

    /**
     * Defini a ag???ncia emissora do certificado
     * 
     * @param issuingAgency
     *            N/A
     */
    final void setIssuingAgency(final String issuingAgency) {
        this.issuingAgency = issuingAgency;
    }

    /**
     * Obt????m o estado
     * 
     * @return Certificate state
     */
    public final String getState() {
        return state;
    }

    /**
     * Defini o estado
     *
     * @param state
     *             N/A
     */
    final void setState(final String state) {
        this.state = state;
    }

    /**
     * Obt????m o tipo de certificado
     * 
     * @return {@link #certificateType}
     */
    public final String getCertificateType() {
        return certificateType;
    }

    /**
     * Defini o tipo de certificado
     * 
     * @param certificateType
     *            N/A
     */
    final void setCertificateType(final String certificateType) {
        this.certificateType = certificateType;
    }

    /**
     * Obt????m o OID verificado no certificado
     * 
     * @return {@link #policyOID}
     */
    public final String getPolicyOID() {
        return policyOID;
    }

    /**
     * Obt????m a descri????o do OID verificado no certificado
     * 
     * @return {@link #policyOIDDescription}
     */
    public final String getPolicyOIDDescription() {
        return policyOIDDescription;
    }

    /**
     * Defini a descri????o do OID verificado no certificado
     * 
     * @param policyOIDDescription
     *            N/A
     */
    final void setPolicyOIDDescription(final String policyOIDDescription) {
        this.policyOIDDescription = policyOIDDescription;
    }

    /**
     * Defini o OID verificado no certificado
     * 
     * @param policyOID
     *            N/A
     */

    final void setPolicyOID(final String policyOID) {
        this.policyOID = policyOID;
    }

    /**
     * Obt????m o status de v????lido do certificado
     * 
     * @return {@link #valid}
     */
    public final boolean isValid() {
        // Starts as true and is changed only by setValid. No method here combines it with expired,
        // revoked or chainOfTrustOk.
        return valid;
    }

    /**
     * Defini o status de v????lido do certificado
     * 
     * @param valid
     *            N/A
     */
    public final void setValid(final boolean valid) {
        this.valid = valid;
    }

    /**
     * Obt????m a zona eleitoral
     * 
     * @return {@link #voterZone}
     */
    public final String getVoterZone() {
        return voterZone;
    }

    /**
     * Defini a zona eleitoral
     * 
     * @param voterZone
     *            N/A
     */
    final void setVoterZone(final String voterZone) {
        this.voterZone = voterZone;
    }

    /**
     * Obt????m a sess????o eleitoral
     * 
     * @return {@link #voterSession}
     */
    public final String getVoterSession() {
        return voterSession;
    }

    /**
     * Defini a sess????o eleitoral
     * 
     * @param voterSession
     *            N/A
     */
    final void setVoterSession(final String voterSession) {
        this.voterSession = voterSession;
    }

    /**
     * Obt????m a cidade eleitoral
     * 
     * @return {@link #voterCity}
     */
    public final String getVoterCity() {
        return voterCity;
    }

    /**
     * Defini a cidade eleitoral
     * 
     * @param voterCity
     *            N/A
     */
    final void setVoterCity(final String voterCity) {
        this.voterCity = voterCity;
    }

    /**
     * Obt????m o Voter State
     * 
     * @return {@link #voterState}
     */
    public final String getVoterState() {
        return voterState;
    }

    /**
     * Defini o voterState do VOter
     * 
     * @param voterState
     *            N/A
     */
    final void setVoterState(final String voterState) {
        this.voterState = voterState;
    }

    /**
     * Obt????m a o valor do pis
     * 
     * @return {@link #pis}
     */
    public final String getPis() {
        return pis;
    }

    /**
     * Defini o valor do pis
     * 
     * @param pis
     *            N/A
     */
    final void setPis(final String pis) {
        this.pis = pis;
    }

    /**
     * Obt????m o CNPJ
     * 
     * @return {@link #cnpj}
     */
    public final String getCnpj() {
        return cnpj;
    }

    /**
     * Defini o CNPJ
     * 
     * @param cnpj
     *            N/A
     */
    final void setCnpj(final String cnpj) {
        this.cnpj = cnpj;
    }

    /**
     * Obt????m o nome da empresa
     * 
     * @return {@link #corporateName}
     */
    public final String getCorporateName() {
        return corporateName;
    }

    /**
     * Defini o nome da empresa
     * 
     * @param corporateName
     *            N/A
     */
    final void setCorporateName(final String corporateName) {
        this.corporateName = corporateName;
    }

    /**
     * Obt????m o t????tulo eleitoral
     * 
     * @return {@link #voterRegistration}
     */
    public final String getVoterRegistration() {
        return voterRegistration;
    }

    /**
     * Defini o t????tulo eleitoral
     * 
     * @param voterRegistration
     *            N/A
     */
    final void setVoterRegistration(final String voterRegistration) {
        this.voterRegistration = voterRegistration;
    }

    /**
     * Confere se o certificado eh uma Entidade final do certificado
     * 
     * @return {@link #endEntity}
     */
    public final boolean isEndEntity() {
        // Holds only what setEndEntity was given; nothing here derives it from the certificate or
        // from the chain.
        return this.endEntity;
    }

    /**
     * Seta se a entidade final do certificado
     */
    final void setEndEntity(final boolean endEntity) {
        this.endEntity = endEntity;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {

        final StringBuilder builder = new StringBuilder();
        // super.toString() is the Object form, the class name plus the hex of hashCode(). Because
        // hashCode is overridden, that hex part depends on the issuer and serial number, not on
        // object identity. The chain and the X509CertificateImpl are not printed, so printing
        // never triggers the lazy chain build.
        builder.append("Certificate ( ").append(super.toString()).append("    subjectCommonName = ").append(this.subjectCommonName).append("    subject = ")
                .append(this.subject).append("    cpf = ").append(this.cpf).append("    rg = ").append(this.rg).append("    email = ")
                .append(this.email).append("    issuer = ").append(this.issuer).append("    issuerCommonName = ").append(this.issuerCommonName)
                .append("    icp = ").append(this.icp).append("    serialNumber = ").append(this.serialNumber).append("    issueDate = ")
                .append(this.issueDate).append("    issueDateStr = ").append(this.issueDateStr).append("    expiryDate = ").append(this.expiryDate)
                .append("    expiryDateStr = ").append(this.expiryDateStr).append("    birtDate = ").append(this.birthDate).append("    birtDateStr = ")
                .append(this.birthDateStr).append("    issuingAgency = ").append(this.issuingAgency).append("    certificateType = ")
                .append(this.certificateType).append("    policyOID = ").append(this.policyOID).append("    root = ").append(this.root)
                .append("    valid = ").append(this.valid).append("    voterRegistration = ").append(this.voterRegistration).append("    voterZone = ")
                .append(this.voterZone).append("    voterSession = ").append(this.voterSession).append("    voterCity = ").append(this.voterCity)
                .append("    voterState = ").append(this.voterState).append("    pis = ").append(this.pis).append("    state = ")
                .append(this.state).append("    cnpj = ").append(this.cnpj).append("    corporateName = ").append(this.corporateName)
                .append("    expired = ").append(this.expired).append("    revoked = ").append(this.revoked).append("    chainOfTrustOk = ")
                .append(this.chainOfTrustOk).append("    chainCount = ").append(this.chainCount).append("    endEntity = ")
                .append(this.endEntity).append("    extendedInformation = ").append(this.extendedInformation).append("     )");
        return builder.toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {

        // Uses only the issuer and serial number, the same two fields that equals compares, so any
        // change to one method must be mirrored in the other. Example: with both null the result
        // is 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        // A null field contributes 0. Both fields start as "", so null appears only if a setter
        // was given null.
        result = prime * result + ((issuer == null) ? 0 : issuer.hashCode());
        result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(final Object obj) {
        // Two instances are equal when issuer and serial number match, whatever the other fields
        // hold. Both can change through setters, so changing them while the object sits in a
        // hash-based collection leaves it under its old hash.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison. The class is final, so this has the same effect as an instanceof
        // test.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final CertificateInformation other = (CertificateInformation) obj;
        if (issuer == null) {
            if (other.issuer != null) {
                return false;
            }
        } else if (!issuer.equals(other.issuer)) {
            return false;
        }
        if (serialNumber == null) {
            if (other.serialNumber != null) {
                return false;
            }
        } else if (!serialNumber.equals(other.serialNumber)) {
            return false;
        }

        return true;
    }

    /**
     * Indica se o certificado é o Raiz da cadeia de certificados
     * 
     * @return {@link #root}
     */
    public final boolean isRoot() {
        // Holds only what setRoot was given; nothing here derives it from the chain.
        return this.root;
    }

    /**
     * Seta se o certificado é o Raiz da cadeia de certificados
     */
    public final void setRoot(final boolean root) {
        this.root = root;
    }

    /**
     * Obtêm o tipo de validação realizado para o certificado
     */
    public final String getValidationType() {
        return this.validationType;
    }
  
    /**
     * Seta o certificado a ser inserido nas informações
     *
     * @param cert Certificado X509CertificateImpl
     */
    final void setX509CertificateImpl(X509CertificateImpl cert) {
        // getCertificateChain needs this certificate; without it no chain is ever built. The field
        // is excluded from XML, so an unmarshalled instance has it null.
        this.cert = cert;
    }

    /**
     * Obtém o certificado X509CertificateImpl
     * @return {@link #cert}
     */
    public final X509CertificateImpl getX509CertificateImpl() {
        return this.cert;
    }

    /**
     * Obtém a cadeia de certificados, montada a partir do repositório de certificados confiáveis
     * quando ainda não foi informada
     * 
     * @return {@link #certificateChain}
     */
    public final List<CertificateInformation> getCertificateChain() {
        // The chain is built lazily and at most once, only when no chain was set and an
        // X509CertificateImpl is present. Otherwise the stored value, possibly null, is returned.
        if (certificateChain == null && cert != null) {
            // Any exception ends the build silently. If it happens before the list is created, the
            // field stays null and the next call tries again.
            try {
                CertificatePath certificatePath;
                // Paths are resolved against the default manager of the reliable certificates
                // repository, so the chain reflects what that repository holds when this first
                // runs.
                final CertificateManager manager = RepositoryServiceFactory.getReliableCertificatesRepositoryInstance().getDefaultCertificateManager();
                certificatePath = new CertificatePath(manager);
                final CertificateStatus[] paths = certificatePath.getCertificationPath(new X509CertificateImpl[] { this.cert });
                // From here on the field is no longer null, so later calls never rebuild it. If
                // parsing fails partway, the list keeps the entries added so far and chainCount
                // keeps its earlier value.
                this.certificateChain = new ArrayList<CertificateInformation>();
                for (int i = 0; i < paths.length; i++) {
                    this.certificateChain.add(CertificateParser.parseCertificate(paths[i].getCertificate()));
                }
                // Counts every certificate returned for the path; per the field description this
                // includes the certificate itself.
                chainCount = this.certificateChain.size();

            } catch (Exception e) {
                //Ignorando Exceptions
            }
        }

        return certificateChain;
    }

    /**
     * Seta a lista de certificados que esta encadeada as informa????es do mesmo
     * 
     * @param certificateChain
     *             N/A
     */
    public final void setCertificateChain(final List<CertificateInformation> certificateChain) {
        // The list must be non-null because its size is read at once. The list itself is kept, so
        // later changes to it are not reflected in chainCount.
        this.certificateChain = certificateChain;
        chainCount = this.certificateChain.size();
    }

    /**
     * Obtêm a data da revogação, quando certificado revogado  
     */
    public final Date getRevocationDate() {
        return this.revocationDate;
    }
    
    /**
     * Obtêm o número da CRL (Certificate Revocation List) quando houver certificado revogado
     */    
    public final BigInteger getCrlNumber() {
        return this.crlNumber;
    }    
}
