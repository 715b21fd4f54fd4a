// META
class METATag extends GenericTag {
	METATag(boolean bWml, String tag, UnikumData Query, UnikumReply Reply, int index, int readrecords)
	{
		// Data fields are filled unencoded, by GenericTag's default fill.
		super(bWml, tag, Query, Reply, index, readrecords);
	}
}
