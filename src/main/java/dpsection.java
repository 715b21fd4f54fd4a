/**
 * A named section of a dp: its strings and its record set.
 */
class dpsection
{
	public dpdb s;
	public dpdb r;

	public dpsection()
	{
		s=new dpdb(10,10);
		r=new dpdb(10,10);
	}
}
