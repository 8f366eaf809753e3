package br.com.selranix.certisigner.bean;

/* SYNTHETIC CLASS */
final class CommitmentType$1 {
}
