/*
 * Parses a notebook catalog XML file into NotebookEntry objects using SAX. Parsing runs inside the
 * constructor, so getEntries only returns the finished list. startElement clears the text buffer
 * and begins a new entry at each notebook tag, characters appends text, and endElement assigns the
 * buffered text to the field its tag names, adding the entry when notebook closes. Parse errors
 * are printed and swallowed, leaving the entries completed so far.
 */
package app.network;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NotebookXmlParser extends DefaultHandler {

	private String filePath;
	private ArrayList<NotebookEntry> notebooks;
	private NotebookEntry current;
	/**
	 * Text collected since the most recent start tag. For a leaf element such as
	 * <bookname>Alpha</bookname>, it holds Alpha when the end tag arrives.
	 */
	private String tmpVal = "";
	/**
	 * False only until the first tag is handled; the start and end handlers both set it to true.
	 */
	private Boolean istmpVal = false;

	public NotebookXmlParser( String xmlFilePath ) {
		super();
		filePath = xmlFilePath;
		notebooks = new ArrayList < NotebookEntry > ();
		// Placeholder so that field tags appearing before any notebook tag have an object to write
		// into. In a well-formed document each notebook start tag replaces it before any entry is
		// added.
		current = new NotebookEntry( "", "", "", "" );
		parseFile();
	}

	private void parseFile() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse( new File( filePath ), this );

		} catch ( ParserConfigurationException e ) {
			System.out.println( "ParserConfig error: " + e.getMessage() );

		} catch ( SAXException e ) {
			System.out.println( "SAXException : xml not well formed: " + e.getMessage() );

		} catch ( IOException e ) {
			System.out.println( "IO error " + e.getMessage() );

		}
	}

	public ArrayList<NotebookEntry> getEntries() {
		return notebooks;
	}

	// external entities are never loaded
	@Override
	public InputSource resolveEntity( String publicId, String systemId ) throws IOException, SAXException {
		// Every lookup, whatever its ids, gets an empty reader, so an external entity expands to
		// no text.
		return new InputSource( new StringReader( "" ) );
	}

	//Event Handlers
	// calls this when reads character data inside tags
	@Override
	public void characters( char[] ch, int start, int length ) throws SAXException {
		if( istmpVal )
			tmpVal = tmpVal + new String( ch, start, length );
	}

	// calls this when cursor encounters end tag for any element
	@Override
	public void endElement( String namespaceURI,
			String localName,
			String qname ) throws SAXException {
		// Field tags match in any letter case, but only an exact lowercase notebook closing tag
		// appends the entry. The entry is added by reference, so field tags that come before the
		// next notebook start still change it.
		istmpVal = true;
		if ( qname.equals( "notebook" ) )
			notebooks.add( current );
		if ( qname.equalsIgnoreCase( "bookname" ) )
			current.setName( tmpVal );
		if ( qname.equalsIgnoreCase( "description" ) )
			current.setDescription( tmpVal );
		if ( qname.equalsIgnoreCase( "keyword" ) )
			current.setKeyword( tmpVal );
		if ( qname.equalsIgnoreCase( "url" ) )
			current.setUrl( tmpVal );
		if ( qname.equalsIgnoreCase( "vocinfo" ) )
			current.setVocInfo( tmpVal );
		if ( qname.equalsIgnoreCase( "vocurl" ) )
			current.setVocUrl( tmpVal );
		if ( qname.equalsIgnoreCase( "vocfiles" ) )
			current.setVocFiles( tmpVal );
		if ( qname.equalsIgnoreCase( "vocstep" ) )
			current.setVocStep( tmpVal );
		if ( qname.equalsIgnoreCase( "vocsize" ) )
			current.setVocSize( tmpVal );
		if ( qname.equalsIgnoreCase( "voczips" ) )
			current.setVocZips( tmpVal );
		if ( qname.equalsIgnoreCase( "vocbase" ) )
			current.setVocBase( tmpVal );
	}

	// calls this when triggers by start tag of any element
	@Override
	public void startElement( String namespaceURI,
			String localName,
			String qname,
			Attributes attributes ) throws SAXException {
		istmpVal = true;
		// Clearing here keeps text from an earlier element out of the next field.
		tmpVal = "";
		if ( qname.equalsIgnoreCase( "notebook" ) )
			current = new NotebookEntry( "", "", "", "" );
	}
}
