/** UniCrypt is a password managing class.
  *
  * passwordMake generates a password from a key phrase,
  * passwordOK checks an entered password against a key phrase.
  */

public class UniCrypt
 {
   protected final boolean ENCRYPT = false;
   protected final boolean DECRYPT = true;

   long lKey ;
   int iSalt ;

  public UniCrypt()
  {
  }

  /**
    * test method
    * @param  args  key phrase and password to check
    */
  public static void main( String[] args )
  {
   UniCrypt u = new UniCrypt();
   String sKey = args[0];
   String sPwd = args[1];

 	System.err.println("Password for " + sKey + " is " + u.passwordMake(sKey));

	if ( u.passwordOK(sKey,sPwd) ) {
	System.err.println("ok");
	}
	else {
	System.err.println("not ok");
	}
 }

 /**
  * generate a password from keyphrase
  * @param  sKey the text phrase to be encrypted
  * @return its password
  */
 public String passwordMake(String sKey)
 {
	 String sKey2 = sKey;
	 sKey2 = sKey2.toLowerCase();
	 sKey2 += "ABCDEFGH";
	 sKey2 = sKey2.substring(0,8);
	 return encrypt0z(sKey2,sKey2);
 }

 /**
  * compare keyphrase with password
  * @param  sKey the text phrase to be encrypted, sPass: the password to compare with
  */
 public boolean passwordOK(String sKey, String sPass)
 {
	 String sKey2 = sKey;

	 sKey2 = sKey2.toLowerCase();
	 sKey2 += "ABCDEFGH";
	 sKey2 = sKey2.substring(0,8);

	 if (sKey.length() == 0) return false;

	 return sPass.equals(encrypt0z(sKey2,sKey2));
 }

 /**
   * prepares (or resets) this object to encrypt a string.
   * @param  key  is a string used as the initial key.
   *
   * The same key must be used again for decryption.
  */

 public void cryptkey(String key)
 {
   lKey = key.length();
   iSalt = key.length();
   crypt(key,false);   // stir up the initial settings into the ongoing key
 }

 /**
  * Encrypts a string using a pre-defined key.
  * (It will work best for printable characters)
  * @param   sBuf  is the input string
  * @return  the encrypted string.
  */

 public String encrypt(String sBuf) { return crypt(sBuf,ENCRYPT); }

 /**
  * Decrypts a string using a pre-defined key.
  */
 public String decrypt(String sBuf) { return crypt(sBuf,DECRYPT); }

 /** Since each new key resets everything it is necessary to combine this
  * operation in a combine and encrypt/decrypt function.
  */
 public String encrypt(String sKey, String sBuf)
 {
   cryptkey(sKey);
   return crypt(sBuf,ENCRYPT);
 }
 public String decrypt(String sKey,String sBuf)
 {
   cryptkey(sKey);
   return crypt(sBuf,DECRYPT);
 }

 public String crypt( final String sBuf, final boolean bcrypt )
 {
   if (sBuf == null) return null;

   final int len = sBuf.length();        // length of input string
   final StringBuffer sResult = new StringBuffer(len);

   for (int ix=0  ;  ix<len ;  ++ix)
   {
     int cb, cc;                           // input and output chars
     cb = cc = sBuf.charAt(ix);            // char to read and modify

     // only printable ASCII characters (32..126) are transformed,
     // all other characters are passed through unchanged.

     if (cc >= 32 && cc <= 126)
     {
       lKey &= 0x1fffffff;
       if ((lKey & 0x10000000) != 0)
       {
         lKey ^= 0x40a001;
       }
       cc = 32+mod95( (int)(lKey % 95)  -  (cc-32) );      // modify itself dependent upon key value.
       if (++iSalt >= 20857) iSalt = 0;
       lKey = lKey + lKey + cc + cb + iSalt;    // regenerate new key
       lKey += bcrypt ? (long)cc : cb;
     }
     sResult.append((char)(cc));
   }
   return sResult.toString()  ;
 }
 private int mod95( int val )
 {
   while (val >= 9500) val -= 9500;
   while (val >= 950)  val -= 950;
   while (val >= 95)   val -= 95;
   while (val < 0)   val += 95;
   return val;
 }

 /**
   * Encrypts a string using a pre-defined key.
   * (It will work best for strings of letters, digits and '_')
   * @param   sBuf  is the input string
   * @return  the encrypted string.
   */

  public String encrypt0z( String sBuf )
  {
    return crypt0z(sBuf,ENCRYPT);
  }

  /**
   * Decrypts a string of letters, digits and '_' using a pre-defined key.
   * As there is no control that the resulting output fulfills desired criteria
   * it is necessary for the caller to verify it.
   */
  public String  decrypt0z( String sBuf )
  {
  	return crypt0z(sBuf,DECRYPT);
  }

  /** Since each new key resets everything it is necessary to combine this
   * operation in a combine and encrypt/decrypt function.
   */

  public String encrypt0z(String sKey, String sBuf)
  {
    cryptkey(sKey);
    return crypt0z(sBuf,ENCRYPT);
  }
  public String decrypt0z(String sKey, String sBuf)
  {
    cryptkey(sKey);
    return crypt0z(sBuf,DECRYPT);
  }

  public String crypt0z( final String sBuf, final boolean bcrypt )
  {
   String sResult = "";

   if (sBuf == null) return null;

   final int len = sBuf.length();
   for (int ix=0  ;  ix<len ;  ++ix)
   {
     int cb, cc;
     cc = sBuf.charAt(ix);
     if (cc >= 'a')
     {
       cc -= 12;			// map lowercase to range 85..110
     }
     else
     if (cc == '_')
     {
       cc = 'T';		// '_' takes the free slot 84
     }
     else
     if (cc >= 'A')
     {
       cc -= 7;			// map uppercase to range 58..83
     }

     cb = cc;

     if (cc >= '0' && cc <= 'n')			// transform only the mapped range 48..110
     {
       lKey &= 0x1fffffff;
       if ((lKey & 0x10000000) != 0)
       {
         lKey ^= 0x40a001;
       }
       cc = '0'+mod63( (int)(lKey % 63)  -  (cc-'0') );      // modify itself dependent upon key value.
       if (++iSalt >= 20857) iSalt = 0;
       lKey = lKey + lKey + cc + cb + iSalt;    // regenerate new key
       lKey += bcrypt ? (long)cc : cb;
     }

     if (cc >= 'U')
     {
       cc += 12;			// map range 85..110 back to lowercase
     }
     else
     if (cc == 'T')
     {
       cc = '_';		// slot 84 back to '_'
     }
     else
     if (cc >= ':')
     {
       cc += 7;			// map range 58..83 back to uppercase
     }

     sResult += (char)(cc);
   }  // for

   return sResult;
 }   // crypt0z


 private int mod63( int val )
 {
   while (val >= 6300) val -= 6300;
   while (val >= 630)  val -= 630;
   while (val >= 63)   val -= 63;
   while (val < 0)   val += 63;
   return val;
 }

 /* members for byte array version of encryption */
 protected int y2i(byte y) { return y < 0 ? 256 + y : (int)y; }

 /**
   * Encrypts a byte array in place using a pre-defined key.
   * (It will work best for printable characters)
   * @param   yBuf  is the input string byte array
   */

  public void encrypt127( byte[] yBuf )
  {
    crypt127(yBuf,yBuf.length,ENCRYPT);
  }
  /**
   * Decrypts a byte array in place using a previously used pre-defined key.
   */
  public void decrypt127( byte[] yBuf )
  {
  	crypt127(yBuf,yBuf.length,DECRYPT);
  }
  /** Since each new key resets everything it is necessary to combine this
   * operation in a combine and encrypt/decrypt function.
  */
  public void encrypt127(String sKey, byte[] yBuf)
  {
    cryptkey(sKey);
    crypt127(yBuf,yBuf.length,ENCRYPT);
  }
  public void decrypt127(String sKey, byte[] yBuf)
  {
    cryptkey(sKey);
    crypt127(yBuf,yBuf.length,DECRYPT);
  }

  public void crypt127( byte yBuf[], int len, final boolean bcrypt )
  {
    if (yBuf == null) return;

   len = yBuf.length;
   for (int ix=0  ;  ix<len ;  ix++)
   {
     int cb, cc;                           // input and output chars
     cb = cc = y2i(yBuf[ix]);            // char to read and modify

     // only printable ASCII characters (32..126) are transformed,
     // all other bytes are passed through unchanged.

     if (cc >= 32 && cc <= 126)
     {
       lKey &= 0x1fffffff;
       if ((lKey & 0x10000000) != 0)
       {
         lKey ^= 0x40a001;
       }
       cc = 32+mod95( (int)(lKey % 95)  -  (cc-32) );      // modify itself dependent upon key value.
       if (++iSalt >= 20857) iSalt = 0;
       lKey = lKey + lKey + cc + cb + iSalt;    // regenerate new key
       lKey += bcrypt ? (long)cc : cb;
     }
     yBuf[ix] = (byte)(cc);
   }
 } // crypt127




}
