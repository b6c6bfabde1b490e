/*
 * Holds a snapshot of one database client process, read once at construction through a native call
 * on the client handle. The getters only return those stored values.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.admin.ClientInfo;
import com.midaza.rt.backend.poet.ServerAdminMethods;

import java.util.Date;

class POETClientInfo implements ClientInfo 
{
	private int         pid = 0;
  private int         threadCount = 0;
  private int         requestedThreadCount = 0;
  private int         messagesReceived = 0;
  private int         messagesSend = 0;
  private Date        created = null;
	private String			baseName = null;
	private String      clientName = null;
	private String      clientHost = null;
	
	POETClientInfo(long clientHandle)
	{
		// Output buffers filled by the native call: five counters (pid, thread count, requested
		// thread count, messages received, messages sent), six date parts converted by
		// `TypeConverter`, and three strings (database, client name, host).
		int[] ints = new int[5]; 
		int[] date = new int[6];
		String[] strings = new String[3];
		
	  ServerAdminMethods._getProcessInfo(clientHandle, ints, date, strings);
		
		this.pid = ints[0];
		this.threadCount = ints[1];
		this.requestedThreadCount = ints[2];
		this.messagesReceived = ints[3];
		this.messagesSend = ints[4];
		this.created = TypeConverter.poetDateToDate(date);
		this.baseName = strings[0];
		this.clientName = strings[1];
		this.clientHost = strings[2];
	}

  public int getClientId() 
  {
    return pid;
  }

  public int getThreadCount() 
  {
    return threadCount;
  }

  public int getRequestedThreadCount() 
  {
    return requestedThreadCount;
  }

  public int getMessagesReceived() 
  {
    return messagesReceived;
  }

  public int getMessagesSend() 
  {
    return messagesSend;
  }

  public Date getDateCreated() 
  {
    return created;
  }

  public String getName()
	{
		return clientName;
	}

  public String getHost() 
  {
    return clientHost;
  }

  public String getDatabase() 
  {
  	return baseName;
  }
  
  /**
   * Example: "Client app; Host srv; Database db".
   */
  public String toString()
  {
  	return "Client " + getName() + "; Host " + getHost() + "; Database " + getDatabase();
  }
}
