/*
 * Exposes the list of crypto details a result carries.
 */
package br.com.selranix.certisigner.signature;

import java.util.List;

public interface ResultCryptoInterface {
    List<DetailCryptoInterface> getDetails();
}
