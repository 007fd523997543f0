package cn.ixlenia.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.ixlenia.biz.util.NativeUtil;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the real JNI fileExists from stubs/native/util.c (target/native/libutil.so). */
@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileExistsSeesOnlyExistingFiles() throws Exception {
		File file = tmp.newFile("icon.png");
		assertTrue(NativeUtil.fileExists(file.getAbsolutePath()));
		assertFalse(NativeUtil.fileExists(new File(tmp.getRoot(), "missing.png").getAbsolutePath()));
		assertFalse(NativeUtil.fileExists(tmp.getRoot().getAbsolutePath()));
	}
}
