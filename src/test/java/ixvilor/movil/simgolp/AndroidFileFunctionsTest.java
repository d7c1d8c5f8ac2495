/*
 * Exercises AndroidFileFunctions against the Robolectric shadow of external storage, whose state
 * each test sets. The expected reads show that every stored line comes back followed by a newline,
 * that setFileValue replaces the content while appendFileValue adds to it, and that a read after
 * deleteFile gives null.
 */
package ixvilor.movil.simgolp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileFunctionsTest {
	Context app = Escenario.app();

	@Test
	public void unArchivoEscritoSeLeeYSeBorra() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

		assertTrue(AndroidFileFunctions.setFileValue("notas.txt", "a", app));
		assertTrue(AndroidFileFunctions.appendFileValue("notas.txt", "\nb", app));
		assertEquals("a\nb\n", AndroidFileFunctions.getFileValue("notas.txt", app));
		assertTrue(AndroidFileFunctions.setFileValue("notas.txt", "c", app));
		assertEquals("c\n", AndroidFileFunctions.getFileValue("notas.txt", app));

		AndroidFileFunctions.deleteFile("notas.txt", app);
		assertNull(AndroidFileFunctions.getFileValue("notas.txt", app));
	}

	@Test
	public void sinAlmacenamientoEscribibleNoSeEscribe() {
		// With read-only storage setFileValue returns false and nothing is stored, so the read
		// that follows finds no file and gives null.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(AndroidFileFunctions.setFileValue("notas.txt", "a", app));
		assertNull(AndroidFileFunctions.getFileValue("notas.txt", app));
	}
}
