package app.core;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.UnsupportedFieldException;

/**
 * Collects phone numbers from the device contact list as "name: number" strings.
 */
public class ContactLoader
{
	Config source;
	String[] phones;
	String[] nameLabels;
	int count = 0;
	final int capacity = 255;

	public ContactLoader(Config source)
	{
		this.source = source;
	}

	public final String[] loadContacts()
	{
		ContactList list = null;
		Contact contact = null;
		int numValues = 0;
		String name = null;
		// Stays 1 unless the list was opened.
		int failure = 1;

		count = 0;
		list = null;
		markProgress(0);
		phones = new String[capacity];
		nameLabels = new String[capacity];
		String[] out = new String[capacity];
		ContactList[] lists = null;

		try
		{
			lists = new ContactList[1];
			for (int c = 0; c < lists.length; c++)
			{
				lists[c] = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
				failure = 0;
			}
		}
		catch (PIMException pe)
		{ }
		catch (SecurityException se)
		{ }
		catch (Exception e)
		{ }

		// If the open failed, the result becomes null and any opened list is closed.
		if (failure != 0)
		{
			out = null;
			try
			{
				if (lists != null)
				{
					for (int c = 0; c < lists.length; c++)
					{
						if (lists[c] != null)
							lists[c].close();
					}
				}
			}
			catch (PIMException pe)
			{ }
			catch (SecurityException se)
			{ }
			catch (Exception e)
			{ }
		}

		final int field = Contact.TEL;
		markProgress(-1);

		for (int c = 0; c < lists.length; c++)
		{
			list = lists[c];
			if (list != null)
			{
				try
				{
					Enumeration e = list.items();
					if (!e.hasMoreElements())
						continue;
					try
					{
					// Returns once count reaches capacity - 1, so at most 254 entries are filled.
					while (count < capacity)
					{
						if (count >= capacity - 1)return out;
						contact = null;
						try
						{
							// Skips contacts without a phone number. An exhausted enumeration
							// throws, which leaves contact null.
							do
							{
								contact = (Contact) e.nextElement();
							}
							while (contact.countValues(field) == 0);
						}
						catch (Exception ex)
						{ }
						if (contact != null)
						{
							numValues = contact.countValues(field);
							if (count >= capacity - 1)return out;
							// One entry per number, so a contact with two numbers gives two
							// entries.
							for (int i = 0; i < numValues && count < capacity; i++)
							{
								if (count >= capacity - 1)return out;
								try
								{
									phones[count] = contact.getString(field, i);
									out[count] = phones[count];
									nameLabels[count] = "";
									name = null;
									try
									{
									try
									{
										// Name fallback order: formatted name, name, nickname,
										// the family, given and other name parts, then title, then
										// a fixed placeholder. A field whose read throws is skipped.
										if (name == null || name.length() <= 0)
											if (list.isSupportedField(Contact.FORMATTED_NAME))
												if (contact.countValues(Contact.FORMATTED_NAME) != 0)
													name = contact.getString(Contact.FORMATTED_NAME, 0);
									}
									catch (Exception ex)
									{ }
									try
									{
										if (name == null || name.length() <= 0)
											if (list.isSupportedField(Contact.NAME))
												if (contact.countValues(Contact.NAME) != 0)
													name = structuredName(contact);
									}
									catch (Exception ex)
									{ }
									try
									{
										if (name == null || name.length() <= 0)
											if (list.isSupportedField(Contact.NICKNAME))
												if (contact.countValues(Contact.NICKNAME) != 0)
													name = contact.getString(Contact.NICKNAME, 0);
									}
									catch (Exception ex)
									{ }
									try
									{
										if (name == null || name.length() <= 0)
											if (list.isSupportedField(Contact.NAME))
												if (contact.countValues(Contact.NAME) != 0)
													name = contact.getStringArray(Contact.NAME, 0)[Contact.NAME_FAMILY];
									}
									catch (Exception ex)
									{ }
									try
									{
										if (name == null || name.length() <= 0)
											if (list.isSupportedField(Contact.NAME))
												if (contact.countValues(Contact.NAME) != 0)
													name = contact.getStringArray(Contact.NAME, 0)[Contact.NAME_GIVEN];
									}
									catch (Exception ex)
									{ }
									try
									{
										if (name == null || name.length() <= 0)
											if (list.isSupportedField(Contact.NAME))
												if (contact.countValues(Contact.NAME) != 0)
													name = contact.getStringArray(Contact.NAME, 0)[Contact.NAME_OTHER];
									}
									catch (Exception ex)
									{ }
									try
									{
										if (name == null || name.length() <= 0)
											if (list.isSupportedField(Contact.NAME))
												if (contact.countValues(Contact.NAME) != 0)
													name = contact.getStringArray(Contact.NAME, 0)[Contact.NAME_OTHER];
									}
									catch (Exception ex)
									{ }
									}
									catch (UnsupportedFieldException ufe)
									{ }
									try
									{
										if (name == null || name.length() <= 0)
											if (list.isSupportedField(Contact.TITLE))
												if (contact.countValues(Contact.TITLE) != 0)
													name = contact.getString(Contact.TITLE, 0);
									}
									catch (Exception ex)
									{ }
									if (name == null || name.length() <= 0)
										name = "Anonimus";
									if (name != null && name.length() > 0)
									{
										nameLabels[count] = name;
										// Replaces the bare number written above with "name:
										// number".
										out[count] = name + ": " + out[count];
									}
									count++;
									if (count >= capacity - 1)return out;
								}
								catch (Exception ex)
								{ }
								if (count >= capacity - 1)return out;
							}
							if (count >= out.length)break;
							if (count >= capacity - 1)return out;
						}
						else
						{
							if (count >= capacity - 1)return out;
							if (count < capacity)
								out[count] = "bad_end";
							break;
						}
					}
					if (count >= capacity - 1)return out;
					}
					catch (Exception ex)
					{
						// Any failure during enumeration discards everything collected and returns
						// null.
						out = null;
					}
				}
				catch (PIMException pe)
				{
					out = null;
				}
				catch (SecurityException se)
				{
					out = null;
				}
				finally
				{
					try
					{
						list.close();
					}
					catch (Exception ex)
					{ }
				}
				if (count >= capacity - 1)return out;
			}
		}
		return out;
	}

	/**
	 * The given and family parts of a contact's structured name, space-separated, or "" when it has
	 * neither.
	 */
	static String structuredName(Contact contact)
	{
		String[] parts = contact.getStringArray(Contact.NAME, 0);
		String given = parts[Contact.NAME_GIVEN] == null ? "" : parts[Contact.NAME_GIVEN];
		String family = parts[Contact.NAME_FAMILY] == null ? "" : parts[Contact.NAME_FAMILY];
		return (given + " " + family).trim();
	}

	private final void markProgress(int tick)
	{
		source.reportProgress(tick);
	}
}
