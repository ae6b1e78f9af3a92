/*
 * Describes one console key, either a fixed key with a label resource and a command string, or a
 * user alias with its alias text and command, plus flags for repeating and on/off toggle
 * behaviour.
 */
package os.tools.console;

public class consoleExtraButtons$extraButton implements Comparable<consoleExtraButtons$extraButton>
{
	public final int resNameId;
	public final String pressCommand;
	public final boolean repeteable;
	public final boolean isSwitch;
	public final boolean isAlias;
	public final int helpId;
	private String Alias;
	/**
	 * Non-alias buttons keep Alias null; the shorter constructors default isAlias to false and
	 * helpId to -1.
	 */
	protected consoleExtraButtons$extraButton(final int resNameId,
								 final String command,
								 final boolean repeteable,
								 final boolean isSwitch,
								 final int helpid,
								 final boolean isAlias)
	{
		super();
		this.resNameId = resNameId;
		this.pressCommand = command;
		this.repeteable = repeteable;
		this.isSwitch = isSwitch;
		this.isAlias = isAlias;
		this.helpId = helpid;
		this.Alias = null;
	}
	/**
	 * Alias buttons use -1 for both resource ids and are neither repeating nor toggles.
	 */
	public consoleExtraButtons$extraButton(final String Alias,
								   final String Command)
	{
		this(-1,
			 Command,
			 false,
			 false,
			 -1,
			 true);
		this.Alias = Alias;
	}
	protected consoleExtraButtons$extraButton(final int resNameId,
								 final String command,
								 final boolean repeteable,
								 final boolean isSwitch,
								 final int helpid)
	{
		this(resNameId,
			 command,
			 repeteable,
			 isSwitch,
			 helpid,
			 false);
	}
	protected consoleExtraButtons$extraButton(final int resNameId,
								 final String command,
								 final boolean repeteable,
								 final boolean isSwitch)
	{
		this(resNameId,
			 command,
			 repeteable,
			 isSwitch,
			 -1);
	}
	public String getAlias()
	{
		return Alias;
	}
	/**
	 * Two alias buttons compare by alias text; any pair that includes a non-alias button compares
	 * as equal.
	 */
	@Override
	public int compareTo(final consoleExtraButtons$extraButton another)
	{
		if(((another.isAlias) && (this.isAlias)))
		{
			return Alias.compareTo(another.Alias);
		}
		else
		{
			return 0;
		}
	}
}
