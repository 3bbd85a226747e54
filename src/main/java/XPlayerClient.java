/*
 * Exchanges leaderboard messages with a server over HTTP. Each send method builds a pipe-separated
 * request, turns it into a 6-bit alphabet with encode, stamps requestTime and hands it to the
 * HttpRequest; the caller then polls the matching parse method until the connection is no longer
 * busy. Results go into resultCode, read through getStatus, and into cached fields: the nickname
 * after login, the country lists, and the own and list entries that the getters read. Responses
 * are read by field index: field 0 must be "f", field 1 the message id, field 3 "s" or "e", with
 * an error code in field 4.
 */
import javax.microedition.midlet.MIDlet;

public final class XPlayerClient 
{
	private HttpRequest connection;

	private String serverUrl;
	private String userId;
	private String nickname;
	/**
	 * Static, so it is shared by every instance and is set again by each constructor call.
	 */
	private static String gameId;
		
	/**
	 * -666666 marks "no data" for entryCount, myPosition and myBestScore. clearEntries restores it,
	 * and getEntryBestScore returns it for an index past the entries.
	 */
	private int entryCount = -666666;
	private String[] entryNames = null;
	private int[] entryPositions = null;
	private int[] entryBestScores = null;
	private String myNickname = null;

	private String[] entryUserIds = null;
	
	private int[][] entryExtras = null; // entryCount x extraCount
	private int extraCount = 0; // extra values per entry

	private int myPosition = -666666;
	
	private int myBestScore = -666666;
	
	private int[] myExtras = null;
	
	/**
	 * Time of the last send. Each parse method compares it with the clock to time out after 30
	 * seconds, and resetRequest and cancelRequest set it to zero.
	 */
	public static long requestTime;

	/**
	 * Set to -100 by each send. A parse sets it to 0 on "s", to the server's code on "e", to -2 on
	 * timeout, or to ERR_PARSE_DATA when the data can't be read.
	 */
	private int resultCode;
	
	// cached data
	private String[] countryCodes = null;
	/**
	 * Filled by parseCountries with one element per country, in the same order as countryCodes.
	 */
	private String[] countryNames = null;
	private String playerName;

	public XPlayerClient(MIDlet midlet)
	{
		serverUrl = midlet.getAppProperty("LeadXPlayerURL");
		gameId = midlet.getAppProperty("GGI");
		
		// Without both properties the constructor returns before creating the connection or
		// calling clearEntries.
		if(serverUrl == null || gameId == null)
		{
			System.out.println("Please check that you have fields XPlayerURL, XPlayMPURL, GGI in .jad file");
			return ;
		}

		connection = new HttpRequest();

		nickname = new String("");

		clearEntries();
		return ;
	}

	public final void setUserId( String userId_ )
	{
		userId = userId_;
	}

	/**
	 * The nickname goes into the login request, while playerName is what sendHighscore sends.
	 */
	public final void setNickname(String nick_)
	{
		nickname = new String(nick_);
	}

	// /////////////////////////////////////////////////////////////////
	// General server access methods
	// /////////////////////////////////////////////////////////////////

	public final int getStatus()
	{
		// -1 while a request is in flight and -2 on a transport error. Otherwise it returns
		// resultCode, which stays -100 after a send until a parse method replaces it.
		if ( connection.isBusy())
			return -1;
		if(connection.hasError)
			return -2;
		return resultCode;
	}

	public final String getNickname()
	{
		return nickname;
	}

	public final void resetRequest()
	{
		requestTime = 0;
		connection.reset();
	}

	public final void cancelRequest()
	{
		requestTime = 0;
		connection.cancel();
	}

	/**
	 * Packs each byte of s.getBytes() into 6-bit symbols, with the byte's top bit cleared. Symbols
	 * 0-25 map to a-z, 26-51 to A-Z, 52-61 to 0-9, 62 to '_' and 63 to '-'. Output length is
	 * ceil(8 * bytes / 6). For "ab" that is 16 bits, giving 3 symbols. The buffer n is 4, which leaves slack.
	 */
	private String encode(String s)
	{
		byte data[] = s.getBytes();
		
		int bitsLeft = 8;
		int index = 0;
		int count = 0;
	
		int n = ((data.length << 3) / 6);
		if (((data.length << 3) % 6) != 0)
		{
			n += 2;
		} else
		{
			n++;
		}
		byte ret[] = new byte[n];
		for (int k = 0; k < n; k++)
		{
			ret[k] = 0;
		}
	
		// Trace for "ab" (0x61, 0x62): the first symbol is the low 6 bits of 0x61, so 33 and 'H'.
		// The next takes the top bits of 0x61 ORed with 0x62 shifted left by 2, giving 9 and 'j'.
		// The last is 0x62 >> 4, so 6 and 'g'. The result is "Hjg".
		while (index < data.length)
		{
			byte b = (byte) (data[index] & 0x7F);
	
			byte symbol = (byte) (b >> (8 - bitsLeft));
			// Fewer than 6 bits remain in this byte, so the rest of the symbol is taken from the
			// low bits of the next byte. That byte then has 2 fewer bits left.
			if (bitsLeft < 6)
			{
				index++;
				if (index < data.length)
				{
					symbol |= (data[index] << bitsLeft);
					bitsLeft += 2;
				}
			} else
			{
				bitsLeft -= 6;
				if (bitsLeft == 0)
				{
					bitsLeft = 8;
					index++;
				}
			}
			symbol = (byte) (symbol & 0x3F);
			ret[count] = symbol < 26 ? (byte) (symbol + 'a')
					: (symbol < 52 ? (byte) (symbol + ('A' - 26))
							: (symbol < 62 ? (byte) (symbol - (52 - '0'))
									: (symbol == 62 ? (byte) '_' : (byte) '-')));
			count++;
		}
	
		return (new String(ret, 0, count));
	}

	/**
	 * Returns the i-th '|'-separated field of f. It returns "" for an empty field and null when f
	 * has too few separators. Example: for "f|12|s", index 1 walks to the separator at 1 and ends
	 * at 4, then steps past the separator to return "12".
	 */
	private static String getField(String f, int i)
	{
		int requestedIndex = i;
		int start = 0;
	
		// The search for the end of field 0 starts at position 1, so a '|' at position 0 is part
		// of field 0 rather than a separator.
		int end = f.indexOf('|', 1);
		while (i > 0)
		{
			if (start == -1)
			{
				return null;
			}
			start = end;
			end = f.indexOf('|', start + 1);
			i--;
		}
		if (start == -1)
		{
			return null;
		}
	
		if (end == -1)
		{
			end = f.length();
		}
		if (requestedIndex > 0)
		{
			// For i > 0, start points at the separator itself, so it is moved one character
			// forward.
			start++;
		}
		if (start == end)
		{
			return "";
		}
	
		if (start > end)
		{
			return null;
		}
	
		try
		{
			char[] value = new char[end - start];
			f.getChars(start, end, value, 0);
		
			return new String(value);
		} catch (IndexOutOfBoundsException ex)
		{
			return null;
		}

	}

	// /////////////////////////////////////////////////////////////////
	// Init request
	// /////////////////////////////////////////////////////////////////

	public final void sendLogin(String gameId_)
	{
		// The response must carry this same id in field 1 to be accepted by parseLoginResponse.
		int MSG_LOGIN_INIT_REQ = 11;
		String msg = "f" + "|" + MSG_LOGIN_INIT_REQ + "|" + "i" + "|" + gameId +
				"|" + "n" + "|" + nickname + "|" + "u" +
				"|" + userId + "|";
		
		System.out.println("XPLAYER: sendLogin: " + msg);
		msg = encode(msg);
		
		resultCode = -100;
		requestTime = System.currentTimeMillis();
		connection.send(serverUrl, msg);
	}
	
	public final void parseLoginResponse()
	{
		int MSG_LOGIN_INIT_REQ = 11;

		if (connection.isBusy())
		{
			if (System.currentTimeMillis() - requestTime > 30 * 1000)
			{
				resetRequest();
				resultCode = -2;
			}
		} else
		{
			if (!connection.hasError)
			{
				{
					String field = null;
					if (connection.response != null &&
							(field = XPlayerClient.getField(
									connection.response, 0)).compareTo("f") == 0 &&
							(field = XPlayerClient.getField(
									connection.response, 1)) != null &&
							Integer.parseInt(field) == MSG_LOGIN_INIT_REQ &&
							(field = XPlayerClient.getField(
									connection.response, 3)) != null)
					{
						if (field.compareTo("e") == 0)
						{
							// Error in login.
							resultCode = Integer.parseInt(XPlayerClient
									.getField(connection.response, 4));
							// When the server reports ERR_NOT_LOGGED, field 6 holds a nickname it
							// suggests, and it replaces the current one.
							if (resultCode ==
								XPlayerClient.ERR_NOT_LOGGED)
							{
								// Suggested nickname.
								nickname = XPlayerClient.getField(
										connection.response, 6);
							}
						} else if (field.compareTo("s") == 0)
						{
							// Login succesful.
							resultCode = 0;
							// On success, the nickname is taken from field 5 of the response.
							nickname = XPlayerClient.getField(
									connection.response, 5);
						}
					}
				}
			}
		}
	}

	public final void parseCountryResponse()
	{
		// Set to 1 only when the connection is idle and, after the check below, only when the
		// response is a country "s" message. parseCountries runs only then.
		int ok = 0;

		if (connection.isBusy())
		{
			if (System.currentTimeMillis() - requestTime > 30 * 1000)
			{
				resetRequest();
				resultCode = -2;
			}
		} else {
			ok = 1;
		}

		int MSG_COUNTRY_REQUEST = 63;
		if ( ok == 1 )
		{
			// only a successful country response keeps ok set
			ok = 0;
			if ( !connection.hasError )
			{
				{
					String field = null;
					if (connection.response != null &&
							(field = XPlayerClient.getField(
									connection.response, 0)).compareTo("f") == 0 &&
							(field = XPlayerClient.getField(
									connection.response, 1)) != null &&
							Integer.parseInt(field) == MSG_COUNTRY_REQUEST &&
							(field = XPlayerClient.getField(
									connection.response, 3)) != null)
					{
						if (field.compareTo("e") == 0)
						{
							// Error response.
							resultCode = Integer.parseInt(XPlayerClient
									.getField(connection.response, 4));
							System.out.println("XPLAYER: checkHttp: error = " + resultCode);

						} else if (field.compareTo("s") == 0)
						{
							// Success response.
							resultCode = 0;
							ok = 1;
						}
					}
				}
			}
		}

		if ( ( ok == 1 ) && ( resultCode == 0) )
		{
			try {
				parseCountries();
			} catch (Exception e) {
				resultCode = ERR_PARSE_DATA;
				System.out.println("Error processing countries data: " + e.getMessage());
			}
		}
	
		return;
	}

	private void parseCountries()
	{
		int count = -1, field = 5;
		// count starts at -1 and goes up once per '|', so it ends one below the separator count.
		// Minus 4 more removes the five header fields. Example: "a|b|c|d|e|n|c|x|" has 8
		// separators, so count is 3 and there is one country.
		int index = connection.response.indexOf('|', count + 1);
		while (index != -1)
		{
			index = connection.response.indexOf('|', index + 1);
			count++;
		}
		count -= 4;
		int countryCount = count / 3;
		countryCodes = new String[countryCount];
		countryNames = new String[countryCount];
	
		// Each country uses three fields starting at field 5: the name first, then the code, then
		// a field that is ignored.
		for (int i = 0; i < countryCount; i++)
		{
			countryNames[i] = XPlayerClient.getField(
					connection.response, field++);
			countryCodes[i] = XPlayerClient.getField(
					connection.response, field++);
			field++; // skip the third field of each entry
		}				
	}

	public final void sendHighscore( int score, int level, int tag )
	{
		connection.reset();
		
		String msgToSend = "f|0|i|" + gameId + "|u|" + userId;

		// A negative level leaves out the "l" pair. parseRequestStatus handles an optional "l" the
		// same way.
		if( level >= 0 )
			msgToSend += "|l|" + String.valueOf( level );

		msgToSend += "|t|" + String.valueOf( tag );
		msgToSend += "|pn|" + playerName;
		msgToSend += "|s|" + String.valueOf( score ) + '|';
		
		System.out.println("XPLAYER: sendHighscore: " + msgToSend);
	
		msgToSend = encode( msgToSend );
		
		resultCode = -100;
		requestTime = System.currentTimeMillis();
		connection.send( serverUrl, msgToSend );
	}
	
	/**
	 * Polls the reply to sendHighscore, whose message id is 0. On "s" it reads past an optional
	 * level pair to the "r" rank field, and only resultCode is kept.
	 */
	public final void parseRequestStatus()
	{
		if ( connection.isBusy() )
		{
			if ( System.currentTimeMillis() - requestTime > 30 * 1000 )
			{
    			resetRequest();
    			resultCode = -2;
			}
			
			return;
		}
		
		if( connection.hasError )
		{
			return;
		}
		
		if( connection.response != null )
		{
			String field = null;

			if ( ( field = getField( connection.response, 0 ) ).compareTo("f") != 0 )
				return;
			
			if ( Integer.parseInt( field = getField( connection.response, 1 ) ) != 0)
				return;
			
			if ( ( field = getField( connection.response, 3 ) ).compareTo( "e" ) == 0 )
			{
				resultCode = Integer.parseInt(getField(connection.response, 4));
			}
			else if ( field.compareTo( "s" ) == 0 )
			{
				resultCode = 0;
				
				int index = 4;
				if ( ( field = getField( connection.response, index++ ) ).compareTo( "l" ) == 0 )
				{
					index++;
					field = getField( connection.response, index++ );
				}
	
				if ( field.compareTo( "r" ) == 0 )
				{
					int rank = Integer.parseInt(getField(connection.response, index++ ));
				}
	    	}
		}
	}
	
	static private final int ERR_PARSE_DATA = 40;
	static private final int ERR_NOT_LOGGED = 5;

	// ====================== RANK
	public final void sendRankGet(int level_, int page_, int type_, int extrasPerEntry)
	{
		// Entries are cleared before sending, so the getters report no data while the request is
		// in flight. extraCount is stored for parseRankResponse, which needs it to know the width
		// of each entry.
		connection.reset();
		String msgToSend = "f|12|i|"+ gameId +"|u|"+ userId +"|p|"+ page_ +"|"+ "t|" + type_ + "|";
		
		if ( level_ >= 0 )
			msgToSend += "l|" + level_ + "|";

		System.out.println("XPLAYER: sendRankGet: " + msgToSend);

		msgToSend = encode(msgToSend);

		clearEntries();
		resultCode = -100;
		requestTime = System.currentTimeMillis();
		extraCount = extrasPerEntry;
		connection.send(serverUrl, msgToSend);
	}

	public final void parseRankResponse()
	{
		int MSG_LEADERBOARD_REQ = 12;
		String field;

		if (connection.isBusy() )
		{
			if ( System.currentTimeMillis() - requestTime > 30 * 1000 )
			{
				resetRequest();
				resultCode = -2;
			}
			return;
		}

		if ( connection.hasError )
			return;

		if (connection.response != null &&
				(field = XPlayerClient.getField(
						connection.response, 0)).compareTo("f") == 0 &&
				Integer.parseInt(field = XPlayerClient.getField(
						connection.response, 1)) == MSG_LEADERBOARD_REQ)
		{
			field = XPlayerClient.getField(connection.response, 3);
			if (field.compareTo("e") == 0)
			{
				resultCode = Integer.parseInt(XPlayerClient
						.getField(connection.response, 4));
				
				return;
			}

			if (field.compareTo("s") == 0)
			{
				// Request succesful.
				resultCode = 0;
				
				// Cleared again so that nothing from a previous answer is left over if parsing
				// stops part way.
				clearEntries();
				
				try {
					int count = 0;
					int fieldIndex = 4;
                    String myEntryString = XPlayerClient.getField(connection.response, fieldIndex++);
                    // "y" means an own block follows and "n" means there is none. Any other value
                    // returns with resultCode 0 and no entries.
                    if (myEntryString.compareTo("y")==0)
					{
						myPosition = Integer.parseInt(XPlayerClient.getField(connection.response, fieldIndex++));

						// A negative own position means no rank. The rest of the own block
						// (nickname, best score, extras) is skipped.
						if( myPosition < 0 )
						{
							myPosition = -666666;
							myBestScore = myPosition;
							myExtras = null;
							fieldIndex += 2 + extraCount;
							// myPosition is now the sentinel, so the later own-block subtraction is
							// skipped. It is done here instead.
							count -= 3 + extraCount;
						}
						else
						{
							myNickname = new String(XPlayerClient.getField(connection.response, fieldIndex++));
							
							myBestScore = Integer.parseInt(XPlayerClient.getField(connection.response, fieldIndex++));

	    					if ( extraCount > 0 )
							{
								myExtras = new int[extraCount];
								
	                            for( int e = 0; e < extraCount; ++e )
								{
	                                myExtras[e] = Integer.parseInt(XPlayerClient.getField(connection.response, fieldIndex++));
	                            }
	                        }
	                    }
	                }
					else if (myEntryString.compareTo("n") !=0)
						return;

					// Own block: position, nickname, best score and extras, so 3 + extraCount
					// fields after the position. List entry: position, name, best score, user id
					// and extras, so 4 + extraCount fields.
					int index = connection.response.indexOf('|', 1);
					// Counts every '|' from the first one on, then removes the header. Example
					// with no extras and "n": "f|12|x|s|n|1|Al|500|u1|" has 9 separators, so count
					// is 5, and 5 / 4 gives one entry. Integer division drops the last empty
					// field.
					while (index != -1)
					{
						index = connection.response.indexOf('|', index + 1);
						count++;
					}
					count -= 4;
					
					if( myPosition >= 0 )
						count -= ( 3 + extraCount );
					
					// A count too short for one entry makes entryCount 0 and leaves the arrays
					// null.
					entryCount = count / ( 4 + extraCount );
					
					//filling
					if (entryCount > 0)
					{
						entryNames = new String[entryCount];
						entryPositions = new int[entryCount];
						entryBestScores = new int[entryCount];
						entryUserIds = new String[entryCount];
						if ( extraCount > 0 )
							entryExtras = new int[entryCount][extraCount];

						for (int i = 0; i < entryCount; i++)
						{
							entryPositions[i] = Integer.parseInt(XPlayerClient.getField(
									connection.response, fieldIndex++));

		                    entryNames[i] = new String(XPlayerClient.getField(
									connection.response, fieldIndex++));

							entryBestScores[i] = Integer.parseInt(XPlayerClient.getField(
									connection.response, fieldIndex++));

							entryUserIds[i] = new String(XPlayerClient.getField(
									connection.response, fieldIndex++));
	
							for ( int e = 0; e < extraCount; ++e )
							{
	    						entryExtras[i][e] = Integer.parseInt(XPlayerClient.getField(
		                                                                            connection.response,
		                                                                            fieldIndex++ ));
							}
						}
					}
				} catch (Exception e) {
					// entryCount and part of the arrays may already be set when a field fails to
					// parse, so the getters can see a partly filled list.
					resultCode = ERR_PARSE_DATA;
					System.out.println("Error processing leaderboard data: " + e.getMessage());
				}
			}
		}
	}

    // ====================== RANK

	public final String getMyNickname()
	{
		return myNickname;
	}

	public final int getMyPosition()
	{
		return myPosition;
	}

	public final int getMyBestScore()
	{
		return myBestScore;
	}

	public final int getEntryCount()
	{
		// Returns -1 whenever the arrays are null. That covers the no-data case and also a
		// successful reply with zero entries.
		if (entryNames == null)
			return -1;
		return entryCount;
	}

	public final String getEntryName( int idx )
	{
		// The check covers indices at or past entryCount, and also the cleared state, where
		// entryCount is -666666.
		if ((idx >= entryCount) || (entryNames == null))
			return null;
		return entryNames[idx];
	}

	public final int getEntryPosition( int idx )
	{
		// Unlike getEntryBestScore, which returns -666666, this returns -1 when there is no value.
		if ((idx >= entryCount) || (entryPositions == null))
			return -1;
		return entryPositions[idx];
	}

	public final int getEntryBestScore( int idx )
	{
		if ((idx >= entryCount) || (entryBestScores == null))
			return -666666;
		return entryBestScores[idx];
	}

	public final String getEntryUserId( int idx )
	{
		if ((idx >= entryCount) || (entryUserIds == null))
			return null;
		return entryUserIds[idx];
	}

	/**
	 * Resets every list and own-entry value to the no-data state. extraCount is left as it is,
	 * because sendRankGet sets it right after calling this.
	 */
	private void clearEntries()
	{
		entryNames = null;
		entryPositions = null;
		entryBestScores = null;
		entryUserIds = null;
		entryExtras = null;
		
		myPosition = -666666;
		myBestScore = -666666;
		myNickname = null;
		myExtras = null;
		
		entryCount = -666666;
		
		System.gc();
	}

	public final void setPlayerName(String name_)
	{
		playerName = new String(name_);
		return ;
	}
}
