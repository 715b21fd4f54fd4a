class UniDnr
{
	// The characters of a data field's name after the '$'
	static boolean CharOK(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_';
	}
}
