/*
 * Robolectric tests that drive the native library through ToolKit and the app's catalogue reader,
 * starting the app with Phone.start before each test. Each test writes its inputs into a
 * TemporaryFolder. The tests check the app log after a failed load, an XML catalogue packed and
 * read back, and a kana line turned into romaji.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradedex.player.tool.AppUtil;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.zzplay.Phone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The native library BradeDexMobile (its stand-in under stubs/native), loaded by CiDaoApplication, as
 * the app's own callers use it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BradeDexMobileTest {

    @Before
    public void startApp() {
        Phone.start();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 into a new file in the temporary folder, so the kana in the
     * fixtures reach the library as UTF-8 bytes.
     */
    private File write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    // CiDaoApplication hands the library AppUtil's log file; the library's failures land there.
    @Test
    public void libraryFailureIsWrittenToTheAppLog() throws Exception {
        File notAnArchive = write("offline_jpn_nbklist.dat", "plain text");

        // Plain text is not an archive, so the load must report failure, and the library must log
        // it together with the file's path.
        assertFalse(new OfflineCatalog().loadFromArchive(notAnArchive.getPath()));

        String log = new String(Files.readAllBytes(new File(AppUtil.getLogFilePath()).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("decompress_file: " + notAnArchive.getPath()));
    }

    // A catalogue packed by compress_file comes back whole through the catalogue reader.
    @Test
    public void packedCatalogueComesBackWhole() throws Exception {
        File xml = write("catalogue.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><notebooks>"
                + "<notebook><bookname>kana</bookname><description>五十音 かな</description>"
                + "<keyword>start|kana</keyword><voczips>kana.zip</voczips></notebook>"
                + "<notebook><bookname>n5</bookname><description>JLPT N5</description>"
                + "<keyword>kana|exam</keyword><voczips>n5.zip</voczips></notebook></notebooks>");
        File archive = new File(folder.getRoot(), "catalogue.dat");

        // compress_file writes the archive that loadFromArchive then unpacks and parses.
        assertTrue(ToolKit.compress_file(xml.getPath(), archive.getPath()));
        OfflineCatalog catalogue = new OfflineCatalog();
        assertTrue(catalogue.loadFromArchive(archive.getPath()));

        assertEquals(2, catalogue.getCount());
        assertEquals("kana", catalogue.getEntryName(0));
        assertEquals("五十音 かな", catalogue.getEntries().get(0).getDescription());
        assertEquals("n5.zip", catalogue.getEntryPath(1));
        // Tokens come from the keyword fields split on "|", with the repeated kana kept once in
        // first-seen order: start|kana and kana|exam give start, kana, exam.
        assertEquals(Arrays.asList("start", "kana", "exam"), catalogue.getTokens());
    }

    // The reading shown beside a word in recite (ActivityRecite) is its kana in romaji.
    @Test
    public void kanaLineBecomesRomaji() {
        // The input mixes katakana and hiragana and is spaced with full-width spaces; the expected
        // romaji uses plain spaces.
        assertEquals("shin'ichiha kissatende koohiiwo nomimasu.",
                ToolKit.kanatoromaji("シンイチは　きっさてんで　コーヒーを　のみます。"));
    }
}
