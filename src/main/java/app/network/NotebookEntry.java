/*
 * Holds the text fields that describe one notebook: name, description, keyword, url and seven voc
 * fields, each a plain get/set string with no validation. The three constructors differ only in
 * how many voc fields they take. Fields that are not passed are set to the empty string, so none
 * starts as null unless a caller passes null. Instances are mutable and are changed in place:
 * NotebookXmlParser fills them as it reads tags, and NotebookList rewrites the fields of its local
 * entries.
 */
package app.network;

public class NotebookEntry {

    private String name, description, keyword, url, vocInfo, vocUrl, vocFiles;
    private String vocStep, vocSize, vocZips, vocBase;

    /**
     * Used for bare entries such as scanned local files. All seven voc fields start as empty
     * strings.
     */
    public NotebookEntry(String name, String description, String keyword, String url) {
        setName( name );
        setDescription( description );
        setKeyword( keyword );
        setUrl( url );
        setVocInfo( "" );
        setVocUrl( "" );
        setVocFiles( "" );
        setVocStep( "" );
        setVocSize( "" );
        setVocZips( "" );
        setVocBase("");
    }

    public String getDescription() {
        return description;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getVocFiles() {
        return vocFiles;
    }

    public String getVocInfo() {
        return vocInfo;
    }

    public String getVocUrl() {
        return vocUrl;
    }

    public String getVocBase() {
        return vocBase;
    }

    public String getVocSize() {
        return vocSize;
    }

    public String getVocStep() {
        return vocStep;
    }

    public String getVocZips() {
        return vocZips;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public void setKeyword( String keyword ) {
        this.keyword = keyword;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    public void setVocFiles( String vocFiles ) {
        this.vocFiles = vocFiles;
    }

    public void setVocInfo( String vocInfo ) {
        this.vocInfo = vocInfo;
    }

    public void setVocUrl( String vocUrl ) {
        this.vocUrl = vocUrl;
    }

    public void setVocBase(String vocbase) {
        vocBase = vocbase;
    }

    public void setVocSize(String vocsize) {
        vocSize = vocsize;
    }

    public void setVocStep(String vocstep) {
        vocStep = vocstep;
    }

    public void setVocZips(String voczips) {
        vocZips = voczips;
    }

    /**
     * Takes the first three voc fields; vocStep, vocSize, vocZips and vocBase start empty.
     */
    public NotebookEntry( String name, String description, String keyword, String url, String vocInfo, String vocUrl, String vocFiles ) {
        setName( name );
        setDescription( description );
        setKeyword( keyword );
        setUrl( url );
        setVocInfo( vocInfo );
        setVocUrl( vocUrl );
        setVocFiles( vocFiles );
        setVocStep("");
        setVocSize("");
        setVocZips("");
        setVocBase("");
    }

    /**
     * Takes every field, which lets NotebookList copy an entry with all of its values carried
     * over.
     */
    public NotebookEntry( String name, String description, String keyword, String url, String vocInfo, String vocUrl, String vocFiles, String vocstep, String vocsize, String voczips, String vocbase) {
        setName( name );
        setDescription( description );
        setKeyword( keyword );
        setUrl( url );
        setVocInfo( vocInfo );
        setVocUrl( vocUrl );
        setVocFiles( vocFiles );
        setVocStep( vocstep );
        setVocSize( vocsize );
        setVocZips( voczips );
        setVocBase( vocbase );
    }
}
