package br.com.selranix.certisigner.services;
