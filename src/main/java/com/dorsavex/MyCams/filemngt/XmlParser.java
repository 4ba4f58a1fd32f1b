/*
 * Turns a cam XML file into Cam objects. parse reads the file at pathname into a DOM with DTDs
 * refused, finds every Cam element, and for each one fills a Cam with defaults and then overrides
 * them from its child elements. Results go into camslist keyed by the element's position, which
 * XmlFileMngt reads after parse returns. The table is cleared only once the document has parsed,
 * so a file that fails to parse leaves earlier results in place.
 */
package com.dorsavex.MyCams.filemngt;

import android.content.Context;
import android.widget.Toast;

import com.dorsavex.MyCams.R;
import com.dorsavex.MyCams.vo.Cam;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser {

    public final String TAG = "MY_CAMS";
    private String pathname;
    private BufferedInputStream fs;

    /* Cams table  */
    private Hashtable<Integer, Cam> camslist = new Hashtable<Integer, Cam>();
	private Context context;

    
	public XmlParser(String pathname, BufferedInputStream fs, Context context) {
		super();
		this.pathname = pathname;
		this.fs = fs;
		this.context = context;
	}

	public Hashtable<Integer, Cam> getcamslist() {
		return camslist;
	}

	public void setcamslist(Hashtable<Integer, Cam> camslist) {
		this.camslist = camslist;
	}

	public String getPathname() {
		return pathname;
	}

	public void setPathname(String pathname) {
		this.pathname = pathname;
	}
	
	/// Read .xml file
	public BufferedInputStream readXmlFile(String pathname) {
		try {
			FileInputStream fis = new FileInputStream(pathname);
			BufferedInputStream bfs = new BufferedInputStream(fis);
			return bfs;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return (null);
	}
    
    /// Parse .xml file
    public void parse() throws Exception {
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc;
        dbf = DocumentBuilderFactory.newInstance();
        // Refuse DTDs so that imported files cannot pull in external entities
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Fallback for parsers without that feature: DTDs are then accepted, but entity
            // references are not expanded.
            dbf.setExpandEntityReferences(false);
        }
        db = dbf.newDocumentBuilder();
        // The stream is closed as soon as the DOM is built, before the tree is walked.
        try (BufferedInputStream in = readXmlFile(pathname)) {
            doc = db.parse(in);
        }
        // normalize merges adjacent text nodes, so getTextContent on a child returns its text as
        // one string.
        doc.getDocumentElement().normalize();
        // Liste des cams
        NodeList nodeList = doc.getElementsByTagName("Cam");
        
        // Without this clear, a second parse of a shorter file would leave stale cams: 3 cams then
        // 2 would keep the old key 2.
        if (!camslist.isEmpty())
        	camslist.clear();
        
        /// If not cam list: return
        if (nodeList.getLength() == 0) {
        	// A file without any Cam element gets a toast and an empty table.
        	Toast.makeText(context, context.getResources().getString(R.string.toast_not_an_xml_camfile), Toast.LENGTH_SHORT).show();
        	return;
        }
        else
        	for (int i = 0; i < nodeList.getLength(); i++) { 
        		// The cast holds because getElementsByTagName returns only elements.
        		Element e = (Element) nodeList.item(i); 
            	NodeList children =e.getChildNodes();
            	Cam cam = new Cam();
            	// Defaults for tags the element lacks: the name follows the position, so the third
            	// cam without a Name becomes cam2. Ip, Port, Login and Pwd get no default here.
            	cam.setName("cam"+i);
            	cam.setType("FOSCAM");
            	cam.setPrefered(false);
            	cam.setHttps(false);
            	cam.setH264(false);
            	cam.setForceSnapshot(false);
            	cam.setShortStep(10);
            	cam.setLongStep(30);
            	cam.setSnapshotRefreshRate(10);
                // Only direct children are examined; text nodes match no tag, and when a tag
                // repeats, the last one wins.
                for (int j = 0; j < children.getLength(); j++) {
                	Node child = children.item(j);
                	if (child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_NAME)) 
                		cam.setName(child.getTextContent()); 
                	
                	if (child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_TYPE)) 
                		cam.setType(child.getTextContent()); 
                		
                	if (child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_IP))  
                    	cam.setIp(child.getTextContent()); 
                		
                	// parseInt does not trim, so "<Port> 80 </Port>" or an empty Port throws
                	// NumberFormatException. That ends parse, and the cams put before this one
                	// stay in the table.
                	if (child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_PORT))  
                    	cam.setPort(Integer.parseInt(child.getTextContent())); 
                		
                	if (child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_LOGIN))  
                    	cam.setLogin(child.getTextContent()); 
                    	
                	if (child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_PWD))  
                    	cam.setPassword(child.getTextContent()); 

                	// Whatever its content, a prefered tag leaves the cam not preferred.
                	if (child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_PREFERED))
                    	cam.setPrefered(false); 
                	
                	// Only text equal to "true", ignoring case, switches a flag on; "yes" or "1"
                	// keeps the default false.
                	if ((child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_HTTPS)) &&
                		child.getTextContent().equalsIgnoreCase("true") )
                    	cam.setHttps(true); 
                	
                	if ((child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_H264)) &&
                   		child.getTextContent().equalsIgnoreCase("true") )
                    		cam.setH264(true); 
                   	
                	if (child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_SHORTSTEP)) 
                    	cam.setShortStep(Integer.parseInt(child.getTextContent())); 
                    
                	if (child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_LONGSTEP)) 
                    	cam.setLongStep(Integer.parseInt(child.getTextContent())); 
                	
                	if (child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_FORCESNAP)  &&
                		child.getTextContent().equalsIgnoreCase("true") )
                    	cam.setForceSnapshot(true); 
                	
                	if (child.getNodeName().equalsIgnoreCase(XmlFileMngt.HEAD_SNAPRATE))  
                    	cam.setSnapshotRefreshRate(Integer.parseInt(child.getTextContent())); 
                }
                // Keys are positions 0 to n-1 with no gaps, the layout saveImportedCams depends
                // on.
                camslist.put(i, cam);
            }
        }
}
