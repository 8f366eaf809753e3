package br.com.selranix.certisigner.bean;

/* SYNTHETIC CLASS */
final class CertisignerVersion$1 {
}
