import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// A, TEXTAREA and FORM: links and form actions carry the values as parameters
class HREFTag extends GenericTag {
	HREFTag(boolean bWml, String tag, UnikumData Query, UnikumReply Reply, int index, int readrecords)
	{
		super(bWml, tag, Query, Reply, index, readrecords);
	}

	protected String fill(String sValue)
	{
		try
		{
			return URLEncoder.encode(sValue,"ISO-8859-1");
		} catch(UnsupportedEncodingException e)
		{
			return sValue;
		}
	}
}
