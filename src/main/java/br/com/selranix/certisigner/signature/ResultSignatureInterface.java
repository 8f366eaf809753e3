/*
 * Adds a signature's detail list and its signature location to the common result contract.
 */
package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.SignatureLocation;

import java.util.List;

public interface ResultSignatureInterface extends ResultInterface {
    List<DetailSignatureInterface> getDetails();
    SignatureLocation getSignatureLocation();
}
