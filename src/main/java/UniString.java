// The template text with a read position; mark and reset remember and
// go back to a position for each nesting level, to replay a record.
class UniString
{
	protected StringBuffer m_sText;
	protected int m_iPos = 0;
	protected int[] m_iMark = new int[20];

	public UniString(int iCapacity)
	{
		m_sText = new StringBuffer(iCapacity);
	}

	public void append(String sText)
	{
		m_sText.append(sText);
	}

	// The next character, or -1 at the end
	public int read()
	{
		if(m_iPos >= m_sText.length()) return -1;
		return m_sText.charAt(m_iPos++);
	}

	public void unread()
	{
		if(m_iPos > 0) m_iPos--;
	}

	public void mark(int iLevel)
	{
		m_iMark[iLevel] = m_iPos;
	}

	public void reset(int iLevel)
	{
		m_iPos = m_iMark[iLevel];
	}
}
