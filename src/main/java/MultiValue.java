// One form value of a multivalue field, posted as name(index)=value
class MultiValue
{
	int index;
	String name;
	String value;

	public void addNew(int index,String name,String value)
	{
		this.index = index;
		this.name = name;
		this.value = value;
	}
}
