/*
 * Reads the device address book through the PIM API and turns each phone number into a display
 * line, either "name: number" or the bare number. The lines go into a fixed 255-slot array, and
 * the phones and nameLabels arrays are filled at the same index. Progress goes to the Config
 * before the open, after it, and once for each contact that has a number. A list that cannot be
 * opened, or an error while reading, gives null.
 */
package app.core;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public class ContactLoader2 {

	int count = 0;

	/**
	 * At most MAX_CONTACTS - 1 (254) numbers are stored, so the last slot of res stays null.
	 */
	final int MAX_CONTACTS = 255;
	final boolean trackProgress = true;
	String []phones,nameLabels;
	Config source;
	public ContactLoader2(Config source)
	{
		this.source = source;
	}
	
	
	public final String[] loadContacts()
	{
		count = 0;
		source.reportProgress(0);
		
		phones = new String[MAX_CONTACTS];
		nameLabels = new String[MAX_CONTACTS];
		String []res = new String[MAX_CONTACTS];
		
		ContactList list = null;
		
		boolean refused = false;
		try 
		{              
			list = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		}catch(PIMException ioex2)
		{
			refused = true;
		}
		catch(SecurityException ioex3)
		{
			refused = true;
		}
		catch(Exception ioex)
		{
			refused = true;
		}
		
		
		if(refused){
			try{
			list.close();
			}catch(PIMException ep){}
			catch(SecurityException e){}
			catch(Exception ee){}
			res = null;
			list = null;
			}
		source.reportProgress(-1);
		// A refused open ends here with null.
		if(list == null) return res;
		try
  { 
    Enumeration items = list.items();
    if(!items.hasMoreElements()) return res;
    
    try
    {       
    	
    	// i limits the contacts visited, while count limits the numbers stored; one contact can
    	// add several numbers.
    	con: for(int i = 0; i < MAX_CONTACTS && count < MAX_CONTACTS - 1; ++i)
			{
    		Contact contact = null;
		    	// At the end of the enumeration nextElement throws; contact is cleared, also when
		    	// the last ones skipped had no number.
		    	try{
    		 // skip contacts without a phone number
    		 while ((contact = (Contact)items.nextElement()).countValues(Contact.TEL) == 0)
    			 ;
		    	}catch(Exception e){contact = null;}
		 	// When the enumeration runs out, "bad_end" is written just after the last stored
		 	// entry.
		 	if(contact == null)
			 {
			 	if(!(count < MAX_CONTACTS - 1 && count < MAX_CONTACTS))
			 		break con;
			 	res[count] = "bad_end";
			 
			 	break;
			 }
		 		if(trackProgress){
			 		source.reportProgress(1);
			 	}
				
			  	for(int j = 0,jSize = contact.countValues(Contact.TEL); 
			    	(j < jSize) && count < MAX_CONTACTS && (count < MAX_CONTACTS - 1); j++)
			   	{
			    	try
					{
					    // phones gets the number itself, and nameLabels gets the display name, or
					    // "" when none is found.
					    phones[count] = contact.getString(Contact.TEL, j);
					    res[count] = phones[count];
					    nameLabels[count] = "";
					    String name = "";
					    	try
					           {
					    		if(contact.countValues(Contact.FORMATTED_NAME) != 0)	    			 	    		
						    	      	name = contact.getString(Contact.FORMATTED_NAME, 0);
					    		
					    		else if(contact.countValues(Contact.NAME) != 0)
					    			name = ContactLoader.structuredName(contact);
					    		
					    		 else if(contact.countValues(Contact.NICKNAME) != 0)
							    	      	name = contact.getString(Contact.NICKNAME, 0);
					    		// Field id 0, when it has a value, overrides whichever name was
					    		// chosen above.
					    		if(contact.countValues(0) != 0)
					    			name = contact.getString(0, 0);					    		
					           }catch(Exception e)
					           {}
					    		
					    		
					    	if(!"".equals(name))
					    	{					    		
					    		nameLabels[count] = name;
					    		res[count] = name + ": " + res[count];
					    	}
					 	count++;
					    	if(!(count < MAX_CONTACTS - 1) || !(count < MAX_CONTACTS))
					    		break con;
					}
					catch(Exception innex)
					{
						// A number whose fields fail to read is skipped; count advances only after
						// all three arrays are written, so that slot is reused.
						if(count < MAX_CONTACTS - 1)
							    			continue;
					}
			    	
			    
			   
			   	} 
			  	
			  	if(!(count < res.length) || !(count < MAX_CONTACTS - 1))
		   		  		break con;
			  	
    		} 
    }catch(Exception e){
    	res = null;
    	}
  }catch(PIMException ioex2)
   {
     res = null;
   }
   catch(SecurityException ioex3)
   {
     res = null;
   }
   finally
   {
     // Closes the list on every path after a successful open, including the early return for an
     // empty list.
     try{ list.close(); }catch(Exception e){}
   }
   return res;
	}
}
