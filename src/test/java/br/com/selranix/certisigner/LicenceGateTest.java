package br.com.selranix.certisigner;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.esec.j128.J128;
import br.com.esec.license.License;
import br.com.selranix.certisigner.bean.RepositoryType;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;

/** Without the fixture's helper the licence gate stays shut: the stand-in licence check refuses. */
class LicenceGateTest {

	@Test
	void addLicenseAndGetInstanceRefuseWithTheStandInsMessage(@TempDir Path dir) throws Exception {
		// Other test classes may have run the fixture in this JVM: put back the state it found afterwards.
		Object loaded = TestFixture.getStatic(RepositoryServiceFactory.class, "licenseLoaded");
		Object configuration = TestFixture.getStatic(RepositoryServiceFactory.class, "generalConfigurationFile");
		boolean j128 = Security.getProvider("J128") != null;
		String userDir = System.getProperty("user.dir");
		Files.write(dir.resolve("license.xml"), "<license/>".getBytes("UTF-8"));
		Files.write(dir.resolve("general.properties"), new byte[0]);
		try {
			TestFixture.setStatic(RepositoryServiceFactory.class, "licenseLoaded", false);

			SignerException e = assertThrows(SignerException.class, () -> RepositoryServiceFactory.addLicense(dir.toString()));
			assertTrue(e.getMessage().contains(License.REFUSED), e.getMessage());

			System.setProperty("user.dir", dir.toString());
			e = assertThrows(SignerException.class, () -> RepositoryServiceFactory.getInstance(RepositoryType.CERTIFICATE_REPOSITORY_REPO));
			assertTrue(e.getMessage().contains(License.REFUSED), e.getMessage());
			assertFalse(RepositoryServiceFactory.isLicenseOK());
		} finally {
			System.setProperty("user.dir", userDir);
			TestFixture.setStatic(RepositoryServiceFactory.class, "licenseLoaded", loaded);
			TestFixture.setStatic(RepositoryServiceFactory.class, "generalConfigurationFile", configuration);
			if (j128 && Security.getProvider("J128") == null)
				Security.addProvider(new J128());
		}
	}
}
