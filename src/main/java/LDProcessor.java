/*
 * Builds HTML from XML. emptyLayout reads a layout file stored for the session, and filledLayout
 * takes a record's XML directly. Both go through table, which writes one row per field element:
 * its label, and an input named by its name attribute. doXmlGraphic parses the bar elements,
 * scales them to the largest value, writes a PNG to the image path and returns an img tag for it.
 * Any exception is logged and gives an empty string, so a broken layout or graphic leaves a gap in
 * the page instead of failing it.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// Turns XML layouts into HTML tables and XML graphics into PNG images.
// A layout: <layout><field name="$100" label="Namn" value=""/>...</layout>
// A graphic: <graphic><bar label="Jan" value="12"/>...</graphic>
class LDProcessor {
	protected String m_sSessionId;
	protected boolean m_bSSL;

	LDProcessor(String sSessionId, boolean bSSL)
	{
		m_sSessionId = sSessionId;
		m_bSSL = bSSL;
	}

	// The layout that UnikumReply stored for this session, with empty fields
	String emptyLayout(String sLayoutName, BROWSERTag browsertag)
	{
		try
		{
			// The path has the same form as the one UnikumReply.parsePacket writes to: the session
			// id, a dot, then the layout name.
			FileInputStream in = new FileInputStream(us_pyra.m_sTmpLayoutPath + us_pyra.m_fileSep + m_sSessionId + "." + sLayoutName);
			String sXml = UnikumParse.readEverything(in, -1);
			in.close();
			return table(sXml, browsertag, false);
		} catch(Exception e)
		{
			us_pyra.uLog.Log("X","LDProcessor.emptyLayout " + sLayoutName + ": " + e.getMessage());
			return "";
		}
	}

	// The layout of a record's wts.XMLDATA, with its values
	String filledLayout(String sXmlData, BROWSERTag browsertag)
	{
		try
		{
			return table(sXmlData, browsertag, true);
		} catch(Exception e)
		{
			us_pyra.uLog.Log("X","LDProcessor.filledLayout: " + e.getMessage());
			return "";
		}
	}

	private String table(String sXml, BROWSERTag browsertag, boolean bFilled) throws Exception
	{
		StringBuffer sb = new StringBuffer("<table class=\"" + browsertag.m_sClass + "\">");
		NodeList fields = elements(sXml, "field");
		for(int ix=0;ix<fields.getLength();ix++)
		{
			Element field = (Element)fields.item(ix);
			// With bFilled false every value is left empty, so one stored layout serves as a blank
			// form.
			sb.append("<tr><td>" + field.getAttribute("label") + "</td><td><input name=\"" + field.getAttribute("name")
				+ "\" value=\"" + (bFilled ? field.getAttribute("value") : "") + "\"></td></tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}

	private static NodeList elements(String sXml, String sName) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(sXml))).getElementsByTagName(sName);
	}

	// Draws the bars of the graphic into a PNG under the session id and returns its <img>
	String doXmlGraphic(String sXmlData)
	{
		try
		{
			NodeList bars = elements(sXmlData, "bar");
			int iBars = bars.getLength();
			// dMax starts at 0, so negative values never raise it; if no value is above 0, every
			// bar gets height 0.
			double dMax = 0;
			for(int ix=0;ix<iBars;ix++)
				dMax = Math.max(dMax, Double.parseDouble(((Element)bars.item(ix)).getAttribute("value")));

			// Each bar takes a 50-pixel slot after a 40-pixel margin, so 3 bars give an image 190
			// wide and 200 high.
			int iWidth = 40 + 50 * iBars, iHeight = 200;
			BufferedImage image = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, iWidth, iHeight);
			for(int ix=0;ix<iBars;ix++)
			{
				Element bar = (Element)bars.item(ix);
				// Bars scale to 150 pixels at dMax and stand on y=170, leaving room for labels at
				// y=190; value 6 with dMax 12 gives 75 pixels, drawn from y=95.
				int iBar = (dMax > 0) ? (int)(150 * Double.parseDouble(bar.getAttribute("value")) / dMax) : 0;
				g.setColor(Color.BLUE);
				g.fillRect(30 + 50 * ix, 170 - iBar, 30, iBar);
				g.setColor(Color.BLACK);
				g.drawString(bar.getAttribute("label"), 30 + 50 * ix, 190);
			}
			g.dispose();

			// The session id plus a hex hash of the XML: the same data in the same session writes
			// the same file again.
			String sFile = m_sSessionId + "_" + Integer.toHexString(sXmlData.hashCode()) + ".png";
			ImageIO.write(image, "png", new File(us_pyra.m_sTmpImgPath + us_pyra.m_fileSep + sFile));
			// The src uses m_sTmpImgDir, not the filesystem path the file was written to.
			return "<img src=\"" + us_pyra.m_sTmpImgDir + "/" + sFile + "\">";
		} catch(Exception e)
		{
			us_pyra.uLog.Log("X","LDProcessor.doXmlGraphic: " + e.getMessage());
			return "";
		}
	}
}
