/*
 * Lays out a release folder where the properties given to the Project lead, runs Md5ManifestTask
 * directly, and checks the manifest it writes. It also checks the copies placed under build.dir
 * and that the generated verifyrelease.sh accepts the untouched release. Changing one file makes
 * that same script fail.
 */
package ca.syberia.build.ant.instrument;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Md5ManifestTaskTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Runs the release's own verifyrelease.sh with sh inside the release folder and returns its
	 * exit code; output goes to the console.
	 */
	private int verify(File releaseDir) throws Exception
	{
		return new ProcessBuilder("sh", "verifyrelease.sh").directory(releaseDir).inheritIO().start().waitFor();
	}

	@Test
	public void writesManifestThatVerifiesRelease() throws Exception
	{
		File root = m_tmp.getRoot();
		// This is build.server.local.dir plus target/build/taurus-release/ and the release name r1
		// set below.
		File release = new File(root, "server/target/build/taurus-release/r1");
		new File(release, "fw").mkdirs();
		Files.write(new File(release, "fw/taurus-1.0.nbf").toPath(), "firmware".getBytes());
		Files.write(new File(release, "notes.txt").toPath(), "notes".getBytes());

		Project project = new Project();
		project.init();
		project.setProperty("build.server.local.dir", new File(root, "server").getPath());
		project.setProperty("build.dir", new File(root, "build").getPath());
		project.setProperty("product.name", "Taurus");
		project.setProperty("release.name", "r1");
		Md5ManifestTask task = new Md5ManifestTask();
		task.setProject(project);
		task.execute();

		File manifest = new File(release, "manifest.md5");
		// The task publishes the manifest's absolute path as the manifest.file property.
		assertEquals(manifest.getAbsolutePath(), project.getProperty("manifest.file"));
		String lines = new String(Files.readAllBytes(manifest.toPath()));
		// Each line is a 32-digit hex md5, two spaces and a path relative to the release folder,
		// in path order. The script and its md5 file are listed, but the manifest itself is not.
		assertTrue(lines.matches("[0-9a-f]{32}  fw/taurus-1.0.nbf\n[0-9a-f]{32}  notes.txt\n"
				+ "[0-9a-f]{32}  verifyrelease.sh\n[0-9a-f]{32}  verifyrelease.sh.md5\n"));
		// The four verification files are also copied byte for byte to internal under
		// build.dir/taurus-release/r1.
		File internal = new File(root, "build/taurus-release/r1/internal");
		for (String name : new String[] { "verifyrelease.sh", "verifyrelease.sh.md5", "manifest.md5", "manifest.md5.md5" })
			assertArrayEquals(Files.readAllBytes(new File(release, name).toPath()), Files.readAllBytes(new File(internal, name).toPath()));
		assertEquals(0, verify(release));

		// a changed file fails the check
		Files.write(new File(release, "fw/taurus-1.0.nbf").toPath(), "tampered".getBytes());
		// Exit code 1 after the firmware bytes change shows the script checks contents, not just
		// file names.
		assertEquals(1, verify(release));
	}
}
