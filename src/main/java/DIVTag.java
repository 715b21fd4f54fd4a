// DIV and SPAN
class DIVTag extends GenericTag {
	DIVTag(boolean bWml, String tag, UnikumData Query, UnikumReply Reply, int index, int readrecords)
	{
		// Values go in as the reply holds them, since fill is not overridden.
		super(bWml, tag, Query, Reply, index, readrecords);
	}
}
