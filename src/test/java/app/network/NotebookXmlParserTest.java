/*
 * Unit tests for NotebookXmlParser. Each writes an XML catalogue into a temporary file and reads
 * back its NotebookEntry list, covering fields per notebook, a truncated file and an external
 * entity.
 */
package app.network;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Reading the notebook catalogue the server sends (J: choose a word book).
 */
public class NotebookXmlParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The parser takes a file path, not the text, so each fixture goes to a fresh temporary file
     * first.
     */
    private List<NotebookEntry> parse(String xml) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return new NotebookXmlParser(file.getPath()).getEntries();
    }

    @Test
    public void eachNotebookKeepsItsOwnFields() throws Exception {
        List<NotebookEntry> entries = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><list>"
                + "<notebook><bookname>N5 単語</bookname><url>http://books.example/n5.zip</url>"
                + "<VocSize>120</VocSize></notebook>"
                + "<notebook><bookname>N4</bookname><description>second</description></notebook></list>");
        assertEquals(2, entries.size());
        assertEquals("N5 単語", entries.get(0).getName());
        assertEquals("http://books.example/n5.zip", entries.get(0).getUrl());
        assertEquals("120", entries.get(0).getVocSize());
        // A field the notebook lacks comes back as an empty string rather than null, and the
        // second notebook's description does not reach the first.
        assertEquals("", entries.get(0).getDescription());
        assertEquals("second", entries.get(1).getDescription());
    }

    @Test
    public void aBrokenCatalogueKeepsTheNotebooksReadBeforeTheError() throws Exception {
        // The input breaks off inside the second notebook. The first, closed before the error, is
        // kept and the unfinished one is dropped.
        List<NotebookEntry> entries = parse("<list><notebook><bookname>A</bookname></notebook><notebook><bookname>B");
        assertEquals(1, entries.size());
        assertEquals("A", entries.get(0).getName());
    }

    @Test
    public void externalEntitiesAreNotRead() throws Exception {
        File secret = folder.newFile("secret.txt");
        Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // The DOCTYPE declares an entity that points at a temporary file. The bookname comes back
        // empty, so the file's text is not read into the entry.
        List<NotebookEntry> entries = parse("<?xml version=\"1.0\"?><!DOCTYPE list [<!ENTITY x SYSTEM \""
                + secret.toURI() + "\">]><list><notebook><bookname>&x;</bookname></notebook></list>");
        assertEquals("", entries.get(0).getName());
    }
}
