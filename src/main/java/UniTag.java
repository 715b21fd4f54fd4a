class UniTag {
// Will contain start and end positions of data values in Tag
// relative the beginning of the Tag,
	int iStart;
	int iStartData;
	int iEnd;
	int iEndData;
	boolean bFnutt;

	// Where s stands in tag from iFrom on, skipping matches that are the end of a longer name; -1 if nowhere
	int findName(String tag,String s,int iFrom)
	{
		int iPos = tag.indexOf(s,iFrom);
		while(iPos > 0 && Character.isLetterOrDigit(tag.charAt(iPos-1)))
			iPos = tag.indexOf(s,iPos+1);
		return iPos;
	}

	boolean getPos(String Tag,String sWhat)
	{
	int iPos,iPos_;
	int iAdd;
	String tag;
	String wat;

		iAdd = 0;

		wat = sWhat.toLowerCase();
		tag = Tag.toLowerCase();

		iPos = findName(tag,wat + '=',0);
		if(-1==iPos) {
			// Look for 'sWhat '
			iPos = findName(tag,wat + ' ',0);
			if(-1==iPos) {
				return false;
			}

			// Check number of blanks before '='
			iPos_ = tag.indexOf(' ',iPos);

			// Scan past blanks for '='
			while(iPos_ < tag.length() && tag.charAt(iPos_) == ' ') {
				iPos_ ++;
			}

			// Not found ?
			if(iPos_ >= tag.length() || tag.charAt(iPos_) != '=') return false;

			// Found, set position to 'value'
			iPos = iPos_;
		} else {
			// Found, set position to 'value'
			iPos = tag.indexOf('=',iPos);
		}

		// Scan past blanks after '='
		iPos ++;
		while(iPos < Tag.length() && Tag.charAt(iPos) == ' ') {
			iPos ++;
		}

		// Set start position of 'value'
		iEnd = iStart     = iPos;
		iEndData = iStartData = iPos;

		iPos_ = 0;
		try
		{
			// Is 'value' enclosed in quotes ?
			if(Tag.charAt(iPos) == '"')
			{
				bFnutt = true;
				iStartData = ++ iPos;
				// Scan for ending quote
				iPos_ = Tag.indexOf('"',iPos);
				// If found, correct End position
				if(iPos_ != -1) iAdd = 1;
			} else {
				bFnutt = false;
				// Scan for blank or '>'
				iPos_ = Tag.indexOf(' ',iPos);
			}
			if(iPos_ == -1) {
				iPos_ = Tag.indexOf('>',iPos);
			}
			if(iPos_ == -1) {
				// Not found, set end of tag
				iPos_ = Tag.length();
			}
			// Set end of 'value' position with adjustment
			iEndData = iPos_;
			iEnd = iPos_ + iAdd;
		} catch(StringIndexOutOfBoundsException e)
		{
               us_pyra.uLog.Log("X",wat+"="+Tag.substring(iPos));
               us_pyra.uLog.Log("X",e.toString());
               return(false);
		}

		return true;
	}

	boolean getPos(String Tag,String sWhat,int startix)
	{
	int iPos,iPos_;
	int iAdd;
	String tag;
	String wat;

		iAdd = 0;

		wat = sWhat.toLowerCase();
		tag = Tag.toLowerCase();

		iPos = findName(tag,wat + '=',startix);
		if(-1==iPos) {
			// Look for 'sWhat '
			iPos = findName(tag,wat + ' ',startix);

			if(-1==iPos) {
				return false;
			}

			// Check number of blanks before '='
			iPos_ = tag.indexOf(' ',iPos);

			// Scan past blanks for '='
			while(iPos_ < tag.length() && tag.charAt(iPos_) == ' ') {
				iPos_ ++;
			}

			// Not found ?
			if(iPos_ >= tag.length() || tag.charAt(iPos_) != '=') return false;

			// Found, set position to 'value'
			iPos = iPos_;
		} else {
			// Found, set position to 'value'
			iPos = tag.indexOf('=',iPos);
		}

		// Scan past blanks after '='
		iPos ++;
		while(iPos < Tag.length() && Tag.charAt(iPos) == ' ') {
			iPos ++;
		}

		// Set start position of 'value'
		iEnd = iStart     = iPos;
		iEndData = iStartData = iPos;

		iPos_ = 0;
		try
		{
			// Is 'value' enclosed in quotes ?
			if(Tag.charAt(iPos) == '"')
			{
				bFnutt = true;
				iStartData = ++ iPos;
				// Scan for ending quote
				iPos_ = Tag.indexOf('"',iPos);
				// If found, correct End position
				if(iPos_ != -1) iAdd = 1;
			} else {
				bFnutt = false;
				// Scan for blank or '>'
				iPos_ = Tag.indexOf(' ',iPos);
			}
			if(iPos_ == -1) {
				iPos_ = Tag.indexOf('>',iPos);
			}
			if(iPos_ == -1) {
				// Not found, set end of tag
				iPos_ = Tag.length();
			}
			// Set end of 'value' position with adjustment
			iEndData = iPos_;
			iEnd = iPos_ + iAdd;
		} catch(StringIndexOutOfBoundsException e)
		{
               us_pyra.uLog.Log("X",wat+"="+Tag.substring(iPos));
               us_pyra.uLog.Log("X",e.toString());
               return(false);
	 	}

		return true;
	}

	// The value of attribute sWhat in Tag, "" when it is missing
	String getValue(String Tag,String sWhat)
	{
		if(!getPos(Tag,sWhat)) return "";
		return Tag.substring(iStartData,iEndData);
	}

	// Tag with the value of attribute sWhat replaced by sValue in quotes,
	// or added before the end of the tag when it is missing
	String setValue(String Tag,String sWhat,String sValue)
	{
		if(getPos(Tag,sWhat))
			return Tag.substring(0,iStart)+'"'+sValue+'"'+Tag.substring(iEnd);
		int iPos = endOfTag(Tag);
		return Tag.substring(0,iPos)+" "+sWhat+"=\""+sValue+"\""+Tag.substring(iPos);
	}

	// Where an attribute is added: before the closing '>' or '/>'
	int endOfTag(String Tag)
	{
		return Tag.endsWith("/>") ? Tag.length()-2 : Tag.length()-1;
	}

}
