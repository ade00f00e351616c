package com.drameria.filejiami.security;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FileLockerUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Encrypts to jiami_<name> and decrypts to jiemi_jiami_<name> beside the source, checks the
	 * bytes match and returns the encrypted bytes.
	 */
	private byte[] roundTrip(String name, byte[] plain) throws Exception {
		File src = tmp.newFile(name);
		Files.write(src.toPath(), plain);
		String enc = src.getParent() + "/jiami_" + name;
		String dec = src.getParent() + "/jiemi_jiami_" + name;
		assertTrue(FileLockerUtil.encryOption(src.getPath(), enc));
		assertTrue(FileLockerUtil.decryOption(enc, dec));
		assertArrayEquals(name + " of " + plain.length, plain, Files.readAllBytes(new File(dec).toPath()));
		return Files.readAllBytes(new File(enc).toPath());
	}

	@Test
	public void everyFileComesBackByteForByte() throws Exception {
		Random random = new Random(1);
		// chunk edges of the general path, and the txt sizes around the 5 KB switch
		int[] sizes = { 0, 7, 100, 1001, 1024, 1025, 3000, 5112, 5113, 5119, 5120, 5121, 9000 };
		for (int size : sizes) {
			byte[] plain = new byte[size];
			random.nextBytes(plain);
			roundTrip(size + ".bin", plain);
			roundTrip(size + ".txt", plain);
		}
	}

	@Test
	public void smallTxtUsesCbcAndTheRestEcb() throws Exception {
		byte[] plain = new byte[16]; // two equal blocks
		Arrays.fill(plain, (byte) 'a');
		byte[] txt = roundTrip("small.txt", plain);
		byte[] bin = roundTrip("small.bin", plain);
		// 8-byte blocks with padding always added: 16 plain bytes give 24, even though 16 fills
		// two blocks whole.
		assertEquals(24, txt.length);
		assertEquals(24, bin.length);
		// Chaining makes equal plain blocks differ in the txt output, while the bin output repeats
		// them.
		assertFalse(Arrays.equals(Arrays.copyOfRange(txt, 0, 8), Arrays.copyOfRange(txt, 8, 16)));
		assertArrayEquals(Arrays.copyOfRange(bin, 0, 8), Arrays.copyOfRange(bin, 8, 16));

		// 6000 bytes is above the 5 KB switch, so a txt this size shows repeated blocks too.
		byte[] large = new byte[6000];
		Arrays.fill(large, (byte) 'a');
		byte[] largeTxt = roundTrip("large.txt", large);
		assertArrayEquals(Arrays.copyOfRange(largeTxt, 0, 8), Arrays.copyOfRange(largeTxt, 8, 16));
	}

	@Test
	public void missingSourceIsRefused() {
		String missing = new File(tmp.getRoot(), "missing.bin").getPath();
		// A missing source throws instead of returning false.
		try {
			FileLockerUtil.encryOption(missing, missing + ".out");
			fail();
		} catch (Exception e) {
			assertEquals("文件不存在", e.getMessage());
		}
		try {
			FileLockerUtil.decryOption(missing, missing + ".out");
			fail();
		} catch (Exception e) {
			assertEquals("文件不存在", e.getMessage());
		}
	}
}
