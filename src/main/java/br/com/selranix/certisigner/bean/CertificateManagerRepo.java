package br.com.selranix.certisigner.bean;

/**
 * Representação de Repositórios Importados para a 
 * Consulta de Certificados
 *
 */
public class CertificateManagerRepo {

	/**
	 * Nome do Repositório de Certificados	
	 */
	private String  name = null;
	/**
	 * Caminho do Repositório de Certificados	
	 */
	private String  local = null;
	/**
	 * Tipo de Repositório de Certificados	
	 */
	private String  type = null;
	/**
	 * Senha do repositório
	 */
	private String  password = null;	
	/**
	 * Padrão
	 */
	private boolean defaultFlag = false;
	/**
	 * Identificador Interno
	 */
	private int     identifier;
	
	/**
	 * Construtor
	 * @param identifier
	 * @param type
	 * @param name
	 * @param local
	 * @param password
	 * @param defaultFlag
	 */
	public CertificateManagerRepo(int identifier,String type,String name,String local,String password,boolean defaultFlag) {
		this.identifier = identifier;
		// Every string argument is trimmed, so none may be null, and each is stored without
		// surrounding whitespace. The identifier is stored unchecked.
		this.type       =  type.trim();
		this.name       =  name.trim();
		this.local      = local.trim();
		this.password   = password.trim();
		// The default flag is set through the same public setter that callers use later.
		this.setDefault(defaultFlag);
	}
	
	/**
	 * Obter o nome
	 * @return String
	 */
	public String  getName() {
		return this.name;
	}
	
	/**
	 * Obter o local
	 * @return String
	 */
	public String  getLocal() {
		return this.local;
	}
	
	/**
	 * Obter o tipo de repositório
	 * @return String
	 */
	public String  getType() {
		return this.type;
	}
	
	/**
	 * Obter o identificador deste repositório
	 * @return int
	 */
	public int getId() {
		return this.identifier;
	}
	
	/**
	 * Obter se o repositório é padrão
	 * @return boolean
	 */
	public boolean isDefault() {
		return this.defaultFlag;
	}
	
	/**
	 * Set o repositório como padrão
	 * @param flag
	 */
	public void setDefault(boolean flag) {
		this.defaultFlag = flag;
	}
	
	/**
	 * Obter a senha do repositório
	 * @return String
	 */
	public String getPassword() {
		return this.password;
	}
}
