/*
 * Builds the notebook list for display by combining the .cbk files found in the storage root with
 * the catalog entries held in the inherited entries list. Local entries come from a directory scan
 * and are then enriched from a compressed catalog XML. mergeEntries or filterDownloaded then
 * rebuilds displayEntries, which every index-based getter reads, so one of them must run before
 * those getters are used. An empty url in a displayed entry marks a notebook already on disk, and
 * hasNoUrl tests for it.
 */
package app.network;

import com.bradedex.voltmemomobile.PackCore.ToolKit;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.xml.xpath.XPathFactory;

public class NotebookList extends OfflineCatalog {

	protected boolean ready = false;
	/**
	 * Notebooks whose .cbk file was found on disk, rebuilt by scanLocalFiles.
	 */
	protected ArrayList<NotebookEntry> localEntries = new ArrayList < NotebookEntry > ();
	/**
	 * The list the index getters read. It is rebuilt from scratch by mergeEntries and
	 * filterDownloaded, so indexes taken before a rebuild no longer match.
	 */
	protected ArrayList<NotebookEntry> displayEntries = new ArrayList < NotebookEntry > ();

	private void clearDisplayed() {
		displayEntries.clear();
	}

	/**
	 * Replaces localEntries with one entry per file whose name ends in .cbk in any letter case,
	 * then fills in their metadata from the catalog archive. Returns true even when that archive
	 * step fails.
	 */
	private boolean scanLocalFiles() {
		clearLocal();
		File f = new File( AppHelper.getStorageRootDir() );
		File[] files = f.listFiles( new FilenameFilter() {
			            @Override
			            public boolean accept( File dir, String name ) {
			                return name.toLowerCase().endsWith( ".cbk" );
			            }
			        } );
		// listFiles returns null when the directory is missing or unreadable, and the null check
		// then leaves the list empty.
		for ( int i = 0; ( files != null ) && ( i < files.length ); i++ ) {
			String path = files[i].getPath();
			String fileName = AppHelper.getFileBaseName( path );
			String description = getEntryExtra( path );
			localEntries.add( new NotebookEntry( fileName, description, "", "") );
		}
		loadFromArchive();
		return true;
	}

	/**
	 * Empties the local and displayed lists and clears the catalog entries through the superclass.
	 * Nothing refills them until a scan and a merge or filter run again.
	 */
	protected void refreshAll() {
		clearLocal();
		super.clearEntries();
		clearDisplayed();
	}

	/**
	 * The index is into displayEntries; an index outside it throws IndexOutOfBoundsException.
	 */
	public String getDescription( int idx ) {
		return displayEntries.get( idx ).getDescription();
	}

	public String getUrl( int idx ) {
		return displayEntries.get( idx ).getUrl();
	}
	
  /**
   * Local entries come first, in scan order, copied with all their fields. Each catalog entry
   * whose name matches no local entry is then appended. For example, local [A] and catalog [A, B]
   * give [A, B], and B keeps its url unless B.cbk exists in the storage root.
   */
  public void mergeEntries() {
    clearDisplayed();

    for (int i = 0; i < localEntries.size(); i++) {
      String name = localEntries.get(i).getName();
      String description = localEntries.get(i).getDescription();
      String url = localEntries.get(i).getUrl();
      String keyword = localEntries.get(i).getKeyword();
      String vocInfo = localEntries.get(i).getVocInfo();
      String vocUrl = localEntries.get(i).getVocUrl();
      String vocFiles = localEntries.get(i).getVocFiles();

      displayEntries.add(new NotebookEntry(name, description,
          keyword, url, vocInfo, vocUrl, vocFiles,
          localEntries.get(i).getVocStep(),
          localEntries.get(i).getVocSize(),
          localEntries.get(i).getVocZips(),
          localEntries.get(i).getVocBase()));
    }

    for (int i = 0; i < entries.size(); i++) {
      String name = entries.get(i).getName();
      String description = entries.get(i).getDescription();
      String url = entries.get(i).getUrl();
      String keyword = entries.get(i).getKeyword();
      String vocInfo = entries.get(i).getVocInfo();
      String vocUrl = entries.get(i).getVocUrl();
      String vocFiles = entries.get(i).getVocFiles();

      boolean found = false;

      // Names are compared exactly and with case. The loop does not stop at the first match, so
      // duplicate local names give the same result.
      for (int j = 0; j < localEntries.size(); j++) {
        if (localEntries.get(j).getName().equals(name)) {
          found = true;
        }
      }

      // an entry whose notebook file is already on disk gets no url
      if (!found) {
        // The file is checked directly because it can exist on disk without having been scanned
        // into localEntries. Such an entry is shown with an empty url.
        String filePath = AppHelper.getStorageRootDir() + name
            + ".cbk";
        if (AppHelper.fileExists(filePath)) {
          displayEntries.add(new NotebookEntry(name, description, keyword,
              "", vocInfo, vocUrl, vocFiles,
              entries.get(i).getVocStep(), entries.get(i).getVocSize(),
              entries.get(i).getVocZips(), entries.get(i).getVocBase()));
        } else {
          displayEntries.add(new NotebookEntry(name, description, keyword,
              url, vocInfo, vocUrl, vocFiles,
              entries.get(i).getVocStep(), entries.get(i).getVocSize(),
              entries.get(i).getVocZips(), entries.get(i).getVocBase()));
        }
      }
    }
  }

  /**
   * Shows only catalog entries that have a local entry of the same name, each with an empty url,
   * so hasNoUrl is true for all of them. Local files that are absent from the catalog are not
   * shown.
   */
  public void filterDownloaded() {
    clearDisplayed();
    // check each entry, return entry in local
    for (int i = 0; i < entries.size(); i++) {
      String name = entries.get(i).getName();
      String description = entries.get(i).getDescription();
      String url = entries.get(i).getUrl();
      String keyword = entries.get(i).getKeyword();
      String vocInfo = entries.get(i).getVocInfo();
      String vocUrl = entries.get(i).getVocUrl();
      String vocFiles = entries.get(i).getVocFiles();

      boolean found = false;

      for (int j = 0; j < localEntries.size(); j++) {
        if (localEntries.get(j).getName().equals(name)) {
          found = true;
        }
      }

      if (found) {
        displayEntries.add(new NotebookEntry(name, description, keyword, "",
            vocInfo, vocUrl, vocFiles, entries.get(i).getVocStep(), entries
                .get(i).getVocSize(), entries.get(i).getVocZips(), entries.get(
                i).getVocBase()));
      }
    }
  }

  /**
   * True for entries treated as already on disk by mergeEntries or filterDownloaded, and also for
   * catalog entries that came with no url.
   */
  public boolean hasNoUrl( int idx ) {
		return getUrl( idx ).length() == 0;
	}

	protected void clearLocal() {
		localEntries.clear();
	}

	public String getName( int idx ) {
		return displayEntries.get( idx ).getName();
	}

	/**
	 * Decompresses the archive at buildFilePath into a temporary XML file and parses it. It then
	 * copies description, keyword and all voc fields onto local entries with the same name,
	 * leaving name and url as they were. Catalog notebooks with no local entry are ignored here.
	 */
	protected boolean loadFromArchive() {
		String zipFilePath = buildFilePath();
		String xmlFile = AppHelper.createTempFilePath();
		boolean success = ToolKit.decompress_file( zipFilePath, xmlFile );
		if( !success ) {
			AppHelper.deleteFile( xmlFile );
			return false;
		}
		XPathFactory.newInstance().newXPath();
		ArrayList<NotebookEntry> notebooks = new ArrayList < NotebookEntry > ();
		try {
			NotebookXmlParser notebookXMLParser = new NotebookXmlParser( xmlFile );
			// The parser prints its own parse errors instead of throwing. A malformed file
			// therefore yields the entries completed before the error, and this method still
			// returns true.
			notebooks = notebookXMLParser.getEntries();

			for ( int i = 0; i < notebooks.size(); i++ ) {
				String name = notebooks.get( i ).getName();
				String description = notebooks.get( i ).getDescription();
				String keyword = notebooks.get( i ).getKeyword();
				String vocInfo = notebooks.get( i ).getVocInfo();
				String vocUrl = notebooks.get( i ).getVocUrl();
				String vocFiles = notebooks.get( i ).getVocFiles();

				int idx = -1;
				boolean found = false;

				// With duplicate local names the last match wins, so only that entry is updated.
				for ( int j = 0; j < localEntries.size(); j++ ) {
					if ( localEntries.get( j ).getName().equals( name ) ) {
						idx = j;
						found = true;
					}
				}

				if ( found ) {
					localEntries.get( idx ).setDescription( description );
					localEntries.get( idx ).setKeyword( keyword );
					localEntries.get( idx ).setVocInfo( vocInfo );
					localEntries.get( idx ).setVocUrl( vocUrl );
					localEntries.get( idx ).setVocFiles( vocFiles );
					localEntries.get( idx ).setVocStep( notebooks.get( i ).getVocStep() );
					localEntries.get( idx ).setVocZips( notebooks.get( i ).getVocZips() );
					localEntries.get( idx ).setVocBase( notebooks.get( i ).getVocBase() );
					localEntries.get( idx ).setVocSize( notebooks.get( i ).getVocSize() );
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on success and on exception, so the temporary XML file is deleted before the
			// method returns on either path.
			AppHelper.deleteFile( xmlFile );
		}
		return true;
	}

	public int getDisplayCount() {
		return displayEntries.size();
	}

  /**
   * Supplies the description for a scanned file. It is empty here, and a subclass can override it;
   * loadFromArchive later replaces it for files that have a catalog match.
   */
  protected String getEntryExtra(String nbkPath) {
		return "";
	}
}
