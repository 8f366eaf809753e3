package br.com.selranix.certisigner.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CertisignerVersionTest {

	@Test
	void mainPrintsTheFallbackVersionWhenTheClassesHaveNoManifest() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			CertisignerVersion.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// main may print other lines first, so the output is split on any line break and only the
		// last line is checked.
		String[] lines = buffer.toString("UTF-8").trim().split("\\R");
		assertEquals("ENGINEERING BUILD", lines[lines.length - 1]);
		assertEquals("ENGINEERING BUILD", CertisignerVersion.getProductId());
	}
}
