/*
 * Builds request messages for an EventPersister and decodes its replies. Most request methods put
 * a payload at offset 14 of the persister's shared buffer, stamp it with writeHeader using a
 * one-letter opcode plus sizes or a sub-code, send it over the CacheConnection, and turn the reply
 * into a string, object, long, VList or raw bytes. Payloads are either a caret-prefixed global
 * reference with data appended, or a VList of arguments marshalled by writeParameters. Most
 * methods hold the buffer's monitor while filling and sending it, so callers sharing one persister
 * take turns. Connection failures are wrapped in XEPException.
 */
package com.selberix.xep.internal;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.OutStream;
import com.selberix.xep.EventPersister;
import com.selberix.xep.InterfaceResolver;
import com.selberix.xep.XEPException;

import java.util.ArrayList;
import java.util.List;

public final class Util {

  /* This class contains utility methods for sending various requests to EventPersister */

  public static void remoteStore(CacheConnection jdbcConnection, byte[] globalBytes,
                                 int globalBytesLength, byte[] data, int dataLength,
                                 EventPersister persister) {
    /* stitch global and data into one big array */
    int totalLength = dataLength + globalBytesLength;
    // Sends a global reference and its data with opcode 'S' and expects no value back. The lock on
    // the shared buffer keeps another caller from overwriting it between the copies, the header
    // write and the send.
    synchronized (persister.buffer) {
      // Offsets 0 to 13 are left for the header, so the payload starts at 14. With a 10-byte
      // global and 20 bytes of data, the global fills 14..23, the data fills 24..43, and
      // totalLength is 30.
      System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytesLength);
      System.arraycopy(data, 0, persister.buffer, globalBytesLength + 14, dataLength);
      persister.writeHeader((byte) 'S', totalLength, globalBytesLength, dataLength);
      try {
        // xepCall returns nothing to read; any exception it throws is rewrapped as XEPException.
        jdbcConnection.xepCall(persister.buffer, totalLength);
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Uses the same layout as the void overload but with opcode 'K', and the reply is read as a
   * single long by asLong.
   */
  public static long remoteStore(CacheConnection jdbcConnection, EventPersister persister,
                                 byte[] globalBytes, int globalBytesLength, byte[] data,
                                 int dataLength) {
    /* stitch global and data into one big array */
    int totalLength = dataLength + globalBytesLength;
    synchronized (persister.buffer) {
      System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytesLength);
      System.arraycopy(data, 0, persister.buffer, globalBytesLength + 14, dataLength);
      persister.writeHeader((byte) 'K', totalLength, globalBytesLength, dataLength);
      try {
        return asLong(persister,
                jdbcConnection.xepCallReturn(persister.buffer, totalLength));
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Builds the global reference itself as ^global(id) and sends it with opcode 'I'. For global
   * Person and id 5 the reference is the 10 bytes ^Person(5), so the data starts at offset 24.
   */
  public static void remoteStore(CacheConnection jdbcConnection, EventPersister persister,
                                 String global, String id, byte[] data, int dataLength) {
    /* stitch global and data into one big array */
    byte[] globalBytes = ('^' + global + '(' + id + ')').getBytes();
    // getBytes uses the platform default charset, so this length is in bytes and can exceed the
    // character count for non-ASCII names.
    int globalBytesLength = globalBytes.length;
    int totalLength = dataLength + globalBytesLength;
    synchronized (persister.buffer) {
      System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytesLength);
      System.arraycopy(data, 0, persister.buffer, globalBytesLength + 14, dataLength);
      persister.writeHeader((byte) 'I', totalLength, globalBytesLength, dataLength);
      try {
        jdbcConnection.xepCall(persister.buffer, totalLength);
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Sends an update as a VList holding the count 4 followed by className, id, length and data. It
   * uses opcode 'F' with sub-code 8, the same pair remoteMethod uses for UpdateObject, and the
   * reply is decoded with asString.
   */
  public static String remoteUpdate(CacheConnection jdbcConnection, EventPersister persister,
                                    String className, String id, int length,
                                    byte[] data) {
    /* send a command to EventPersister */

    VList vList = persister.getList();
    // The list is filled before the lock is taken. The leading 4 counts the four values that
    // follow, matching the count-first layout that marshalParameters writes.
    vList.append(4);
    vList.append(className);
    vList.append(id);
    vList.append(length);
    vList.append(data);
    int vListLength = vList.getLength();
    synchronized (persister.buffer) {
      persister.writeHeader((byte) 'F', vListLength, 8, 0);
      System.arraycopy(vList.getData(), 0, persister.buffer, 14, vListLength);
      // The list is recycled as soon as its bytes are in the buffer and before the call, so it
      // must not be touched afterwards.
      persister.recycleList(vList);
      try {
        return asString(persister, jdbcConnection.xepCallReturn(persister.buffer, vListLength));
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Asks for the stored bytes of ^global(id) with opcode 'O'. The reference is the whole payload,
   * so its length is passed both as the total and as the global length, and the raw reply is
   * returned undecoded.
   */
  public static byte[] remoteGetObject(CacheConnection jdbcConnection, EventPersister persister,
                                       String global, String id) {
    /* send a command to EventPersister */

    byte[] globalBytes = ('^' + global + '(' + id + ')').getBytes();
    synchronized (persister.buffer) {
      System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytes.length);
      persister.writeHeader((byte) 'O', globalBytes.length, globalBytes.length, 0);
      try {
        return jdbcConnection.xepCallReturn(persister.buffer, globalBytes.length);
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Checks for ^global(id) with opcode 'E'. Only the integer status from xepCallError is used:
   * exactly 1 means the object exists, and any other value means it does not.
   */
  public static boolean remoteExists(CacheConnection jdbcConnection, EventPersister persister,
                                     String global, String id) {
    /* send a command to EventPersister */

    byte[] globalBytes = ('^' + global + '(' + id + ')').getBytes();
    synchronized (persister.buffer) {
      System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytes.length);
      persister.writeHeader((byte) 'E', globalBytes.length, globalBytes.length, 0);
      try {
        int errorCode = jdbcConnection.xepCallError(persister.buffer, globalBytes.length);
        return errorCode == 1;
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Calls routineName's function with opcode 'M' and sub-code 1 and decodes the reply with
   * asObject. The routine %apiXEP is handled differently: it is sent through remoteMethod, which
   * picks an 'F' sub-code from functionName.
   */
  public static Object remoteFunction(CacheConnection jdbcConnection, EventPersister persister,
                                      String functionName, String routineName, Object[] parameters) {
    /* send a command to EventPersister */
    if (routineName.equals("%apiXEP")) {
      // The delegation happens before this method's synchronized block, and remoteMethod locks the
      // buffer itself.
      return remoteMethod(jdbcConnection, persister, functionName, parameters);
    }
    synchronized (persister.buffer) {
      // writeParameters copies the marshalled list into the buffer at offset 14, so it has to run
      // inside the lock; its return value is the payload length.
      int length = writeParameters(persister, functionName, routineName, parameters);
      persister.writeHeader((byte) 'M', length, 1, 0);
      try {
        return asObject(persister, jdbcConnection.xepCallReturn(persister.buffer, length));
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Works like remoteFunction but with sub-code 0 and no %apiXEP routing; the reply bytes are read
   * and discarded.
   */
  public static void remoteProcedure(CacheConnection jdbcConnection, EventPersister persister,
                                     String procedureName, String routineName, Object[] parameters) {
    /* send a command to EventPersister */
    synchronized (persister.buffer) {
      int length = writeParameters(persister, procedureName, routineName, parameters);
      persister.writeHeader((byte) 'M', length, 0, 0);
      try {
        jdbcConnection.xepCallReturn(persister.buffer, length);
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Maps each of the 17 known XEP method names to an 'F' sub-code from 1 to 17. The payload
   * carries only the marshalled parameters, so the name reaches the server only through the
   * sub-code.
   */
  public static Object remoteMethod(CacheConnection jdbcConnection, EventPersister persister,
                                    String methodName, Object[] parameters) {
    /* send a command to EventPersister */
    synchronized (persister.buffer) {
      // The parameters are marshalled before the name is checked, so an unknown name still
      // overwrites the buffer payload before failing.
      int length = writeParameters(persister, parameters);
      if (methodName.equals("Handshake"))
        persister.writeHeader((byte) 'F', length, 1, 0);
      else if (methodName.equals("GetMetaData"))
        persister.writeHeader((byte) 'F', length, 2, 0);
      else if (methodName.equals("CompareTimestamp"))
        persister.writeHeader((byte) 'F', length, 3, 0);
      else if (methodName.equals("LoadClass"))
        persister.writeHeader((byte) 'F', length, 4, 0);
      else if (methodName.equals("Compile"))
        persister.writeHeader((byte) 'F', length, 5, 0);
      else if (methodName.equals("DeleteClass"))
        persister.writeHeader((byte) 'F', length, 6, 0);
      else if (methodName.equals("DeleteObject"))
        persister.writeHeader((byte) 'F', length, 7, 0);
      else if (methodName.equals("UpdateObject"))
        persister.writeHeader((byte) 'F', length, 8, 0);
      else if (methodName.equals("DeleteExtent"))
        persister.writeHeader((byte) 'F', length, 9, 0);
      else if (methodName.equals("IsExtentEmpty"))
        persister.writeHeader((byte) 'F', length, 10, 0);
      else if (methodName.equals("CleanUpExtent"))
        persister.writeHeader((byte) 'F', length, 11, 0);
      else if (methodName.equals("StartIndexing"))
        persister.writeHeader((byte) 'F', length, 12, 0);
      else if (methodName.equals("StopIndexing"))
        persister.writeHeader((byte) 'F', length, 13, 0);
      else if (methodName.equals("WaitForIndexing"))
        persister.writeHeader((byte) 'F', length, 14, 0);
      else if (methodName.equals("InsertObjectNoId")) {
        // InsertObjectNoId is the only name whose reply is decoded with asObject instead of
        // asString, so it returns early from inside this branch.
        persister.writeHeader((byte) 'F', length, 15, 0);
        try {
          return asObject(persister, jdbcConnection.xepCallReturn(persister.buffer, length));
        } catch (Exception ex) {
          throw new XEPException(ex);
        }
      } else if (methodName.equals("InsertObject"))
        persister.writeHeader((byte) 'F', length, 16, 0);
      else if (methodName.equals("GetGlobalName"))
        persister.writeHeader((byte) 'F', length, 17, 0);
      else
        throw new RuntimeException("Unknown XEP function.");
      // Every other known name falls through to here and its reply is decoded as a string. The
      // unknown-name RuntimeException above is thrown outside any try, so it reaches the caller
      // unwrapped.
      try {
        return asString(persister, jdbcConnection.xepCallReturn(persister.buffer, length));
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Calls methodName on className with opcode 'M' and sub-code 3, and decodes the reply with
   * asObject.
   */
  public static Object remoteClassMethod(CacheConnection jdbcConnection, EventPersister persister,
                                         String className, String methodName, Object[] args) {
    /* send a command to EventPersister */
    synchronized (persister.buffer) {
      int length = writeParameters(persister, className, methodName, args);
      persister.writeHeader((byte) 'M', length, 3, 0);
      try {
        return asObject(persister, jdbcConnection.xepCallReturn(persister.buffer, length));
      } catch (Exception ex) {
        // Only the message of the failure is kept here, so the original exception is not attached
        // as the cause.
        throw new XEPException(ex.getMessage());
      }
    }
  }

  /**
   * Void form of remoteClassMethod: it uses sub-code 2, and the reply is read but ignored.
   */
  public static void remoteVoidClassMethod(CacheConnection jdbcConnection, EventPersister persister,
                                           String className, String methodName, Object[] args) {
    /* send a command to EventPersister */
    synchronized (persister.buffer) {
      int length = writeParameters(persister, className, methodName, args);
      persister.writeHeader((byte) 'M', length, 2, 0);
      try {
        jdbcConnection.xepCallReturn(persister.buffer, length);
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Uses sub-code 4 and returns the raw reply as bytes. remoteListFunction sends the same sub-code
   * and differs only in decoding the reply into a VList.
   */
  public static byte[] remoteBytesFunction(CacheConnection jdbcConnection, EventPersister persister,
                                           String functionName, String routineName, Object[] args) {
    /* send a command to EventPersister */
    synchronized (persister.buffer) {
      int length = writeParameters(persister, functionName, routineName, args);

      persister.writeHeader((byte) 'M', length, 4, 0);
      try {
        return jdbcConnection.xepCallReturn(persister.buffer, length);
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Sub-code 5 counterpart of remoteBytesFunction for class methods. As in remoteClassMethod,
   * failures keep only the message.
   */
  public static byte[] remoteBytesClassMethod(CacheConnection jdbcConnection, EventPersister persister,
                                              String className, String methodName, Object[] args) {
    /* send a command to EventPersister */
    synchronized (persister.buffer) {
      int length = writeParameters(persister, className, methodName, args);
      persister.writeHeader((byte) 'M', length, 5, 0);
      try {
        return jdbcConnection.xepCallReturn(persister.buffer, length);
      } catch (Exception ex) {
        throw new XEPException(ex.getMessage());
      }
    }
  }

  /**
   * Sends the same request as remoteBytesFunction. The reply is wrapped in a VList that is not
   * recycled here, so the caller holds it.
   */
  public static VList remoteListFunction(CacheConnection jdbcConnection, EventPersister persister,
                                         String functionName, String routineName, Object[] args) {
    /* send a command to EventPersister */
    synchronized (persister.buffer) {
      int length = writeParameters(persister, functionName, routineName, args);

      persister.writeHeader((byte) 'M', length, 4, 0);
      try {
        return asVList(persister, jdbcConnection.xepCallReturn(persister.buffer, length));
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Sends the same request as remoteBytesClassMethod and returns the reply as an unrecycled VList.
   */
  public static VList remoteListClassMethod(CacheConnection jdbcConnection, EventPersister persister,
                                            String className, String methodName, Object[] args) {
    /* send a command to EventPersister */
    synchronized (persister.buffer) {
      int length = writeParameters(persister, className, methodName, args);
      persister.writeHeader((byte) 'M', length, 5, 0);
      try {
        return asVList(persister, jdbcConnection.xepCallReturn(persister.buffer, length));
      } catch (Exception ex) {
        throw new XEPException(ex.getMessage());
      }
    }
  }

  /**
   * Sends a prepared batch of count records with opcode 'G' straight through the connection's
   * output stream. It uses the persister's header and buffer rather than the buffer argument, then
   * checks the status read back from the input stream.
   */
  public static long[] remoteBulkStore(CacheConnection jdbcConnection, EventPersister persister,
                                       byte[] buffer, int count, int bufferLength, int idKeyType) {
    /* send a command to EventPersister */

    try {
      // This writeHeader overload takes the length first and the opcode second, with count and
      // idKeyType in the remaining places.
      persister.writeHeader(bufferLength, (byte) 'G', count, idKeyType);
      ((OutStream) jdbcConnection.getOutMessage()).writeHeaderAndSend(persister.header,
              persister.buffer, bufferLength);
      // A status of 0 means success. A non-zero status is thrown here and, being inside the try,
      // is caught below and wrapped in a second XEPException.
      int error = ((InStream) jdbcConnection.getInMessage()).readHeaderXEP(false);
      if (error != 0) {
        throw new XEPException("Error in bulk store");
      }
      /* reuse 'buffer' */
      buffer[12] = (byte) 'X';
      // The returned array has count entries, all zero, since no ids are read from the reply.
      long[] ids = new long[count];
      return ids;
    } catch (Exception ex) {
      throw new XEPException(ex);
    }
  }

  /**
   * Lays out the payload as the global bytes followed by each record with a 4-byte length prefix,
   * and sends it with opcode 'B'. The returned id range is expanded into one id per record.
   */
  public static long[] bulkRemoteStore(CacheConnection jdbcConnection, EventPersister persister,
                                       byte[] globalBytes, List<byte[]> records) {
    /* send a global and a batch of length-prefixed records;
       the reply holds the first and last ids assigned
    */
    int count = records.size();
    int globalBytesLength = globalBytes.length;
    synchronized (persister.buffer) {
      System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytesLength);
      // offset tracks the next free byte. With a 6-byte global and records of 3 and 5 bytes it
      // goes 20, 27, 36, giving a payload length of 36 - 14 = 22.
      int offset=globalBytesLength+14;
      for (int i=0; i<count; i++) {
        byte[] data=records.get(i);
        int dataLen=data.length;
        // Each record takes 4 bytes of length plus its data, which is why offset advances by
        // dataLen + 4.
        VList.write4ByteInt(persister.buffer, offset, dataLen);
        System.arraycopy(data, 0, persister.buffer, offset+4, dataLen);
        offset+=dataLen+4;
      }
      // The length passed counts only the payload after offset 14, so 18 in the example above.
      persister.writeHeader((byte) 'B', offset-14, globalBytesLength, count);
      try {
        byte[] idBytes = jdbcConnection.xepCallReturn(persister.buffer, offset-14);
        // The reply holds two longs, the first and last ids, so the ids run from first to first+count-1.
        VList reply=persister.getList(idBytes);
        long first=reply.getLong();
        long last=reply.getLong();
          // With count 3 and first 100, last must be 102 and any other span is rejected. The
          // XEPException thrown here is caught below and wrapped again.
          if (last-first!=count-1)  {
            throw new XEPException("Error storing data.");
          }
          long[] ids=new long[count];
          ids[0]=first;
          // A single record needs only ids[0]. For larger batches the last slot comes from the
          // reply and the loop fills the slots between, so count 3 from 100 yields 100, 101, 102.
          if (count==1) return ids;
          ids[count-1]=last;
          for (int i=1; i<count-1; i++) {
            ids[i]=first+i;
          }
          return ids;
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Stores binary data under ^globalName with opcode 'N'. Only the global bytes are copied into
   * the buffer; xepSendBytes receives the first globalBytesLength + 14 buffer bytes and the data
   * array separately, so the data is never copied into the shared buffer.
   */
  public static long remoteSetBinaryStream(CacheConnection jdbcConnection, EventPersister persister,
                                           String globalName, byte[] data) {
    globalName = '^' + globalName;
    int dataLength = data.length;
    byte[] globalBytes = globalName.getBytes();
    int globalBytesLength = globalBytes.length;
    int totalLength = dataLength + globalBytesLength;
    synchronized (persister.buffer) {
      System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytesLength);
      // The header still counts the data in totalLength even though the data is not in the buffer.
      persister.writeHeader((byte) 'N', totalLength, globalBytesLength, dataLength);
      try {
        Object returnVal = asObject(persister,
                jdbcConnection.xepSendBytes(persister.buffer, globalBytesLength + 14, data, dataLength));
        // The id comes back as an Integer or a Long. A reply that is not a number fails this cast
        // inside the try, so it surfaces as XEPException.
        return ((Number) returnVal).longValue();
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Reads a binary stream by sending the stream OID built by stitchOID with opcode 'Q'. The OID is
   * the whole payload, and the raw reply bytes are returned.
   */
  public static byte[] remoteGetBinaryStream(CacheConnection jdbcConnection, EventPersister persister,
                                             String globalName, long id) {
    byte[] oid = stitchOID(persister, globalName, id, true);
    int length = oid.length;
    synchronized (persister.buffer) {
      persister.writeHeader((byte) 'Q', length, length, 0);
      System.arraycopy(oid, 0, persister.buffer, 14, length);
      try {
        return jdbcConnection.xepCallReturn(persister.buffer, length);
      } catch (Exception ex) {
        throw new XEPException(ex.getMessage());
      }
    }
  }

  /**
   * Character counterpart of remoteSetBinaryStream. The string's bytes are copied into the buffer
   * after the global and sent together with opcode 'U', and the reply is read as a number and
   * widened to long.
   */
  public static long remoteSetCharacterStream(CacheConnection jdbcConnection, EventPersister persister,
                                              String globalName, String str) {

    // getBytes here and new String in remoteGetCharacterStream both use the platform default
    // charset.
    byte[] data = str.getBytes();
    globalName = '^' + globalName;
    int dataLength = data.length;
    byte[] globalBytes = globalName.getBytes();
    int globalBytesLength = globalBytes.length;
    int totalLength = dataLength + globalBytesLength;
    synchronized (persister.buffer) {
      System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytesLength);
      System.arraycopy(data, 0, persister.buffer, globalBytesLength + 14, dataLength);
      persister.writeHeader((byte) 'U', totalLength, globalBytesLength, dataLength);
      try {
        Object returnVal = asObject(persister, jdbcConnection.xepCallReturn(persister.buffer, totalLength));
        // A reply that is not a Number fails this cast inside the try and surfaces as
        // XEPException. An empty reply, which asObject turns into null, fails with a
        // NullPointerException that is wrapped the same way.
        return ((Number) returnVal).longValue();
      } catch (Exception ex) {
        throw new XEPException(ex);
      }
    }
  }

  /**
   * Reads a character stream with opcode 'V', using an OID built for a character stream, and
   * decodes the reply bytes into a String.
   */
  public static String remoteGetCharacterStream(CacheConnection jdbcConnection, EventPersister persister,
                                                String globalName, long id) {
    byte[] oid = stitchOID(persister, globalName, id, false);
    int length = oid.length;
    synchronized (persister.buffer) {
      persister.writeHeader((byte) 'V', length, length, 0);
      System.arraycopy(oid, 0, persister.buffer, 14, length);
      try {
        byte[] bytes = jdbcConnection.xepCallReturn(persister.buffer, length);
        return new String(bytes);
      } catch (Exception ex) {
        throw new XEPException(ex.getMessage());
      }
    }
  }

  /**
   * Runs an %apiXEP function through persister.callFunction and treats a non-empty string result
   * as an error message. A null or empty result means success, and a non-String result fails the
   * cast with ClassCastException.
   */
  public static void callApiXEP(EventPersister persister, String tag, Object... args) {
    String error = (String) persister.callFunction(tag, "%apiXEP", args);
    if (error != null && !error.equals("")) {
      throw new XEPException(error);
    }
  }

  /**
   * Always passes the class text as five arguments of up to 30000 characters each, padding unused
   * slots with empty strings. A 75000-character text goes as 0..30000, 30000..60000 and
   * 60000..75000, then two empty strings; 150000 characters or more is rejected.
   */
  static void loadClass(EventPersister persister, String classText) {
    /* load a Caché class definition into the database, split into 30000-character chunks */
    if (classText.length() < 30000)
      callApiXEP(persister, "LoadClass", classText, "", "", "", "");
    else if (classText.length() < 60000)
      callApiXEP(persister, "LoadClass",
              classText.substring(0, 30000),
              classText.substring(30000), "", "", "");
    else if (classText.length() < 90000)
      callApiXEP(persister, "LoadClass",
              classText.substring(0, 30000),
              classText.substring(30000, 60000),
              classText.substring(60000), "", "");
    else if (classText.length() < 120000)
      callApiXEP(persister, "LoadClass",
              classText.substring(0, 30000),
              classText.substring(30000, 60000),
              classText.substring(60000, 90000),
              classText.substring(90000), "");
    else if (classText.length() < 150000)
      callApiXEP(persister, "LoadClass",
              classText.substring(0, 30000),
              classText.substring(30000, 60000),
              classText.substring(60000, 90000),
              classText.substring(90000, 120000),
              classText.substring(120000));
    else
      throw new XEPException("Class text too long.");
  }

  /**
   * Decodes one string from the reply and swaps the two empty forms: a null read becomes an empty
   * string and an empty read becomes null. The list is recycled before the result is returned.
   */
  private static String asString(EventPersister persister, byte[] ba) {
    VList vList = persister.getList(ba);
    String str = vList.getString();
    persister.recycleList(vList);
    if (str == null)
      return "";
    else if (str.equals(""))
      return null;
    else
      return str;
  }

  /**
   * Applies the same mapping as asString to any decoded value, so callers see null for an empty
   * reply and an empty string where the list yielded null.
   */
  private static Object asObject(EventPersister persister, byte[] ba) {
    VList vList = persister.getList(ba);
    Object obj = vList.getObject();
    persister.recycleList(vList);
    if (obj == null)
      return "";
    else if (obj.equals(""))
      return null;
    else
      return obj;
  }

  /**
   * Reads exactly one long from the reply; the 'K' form of remoteStore relies on this.
   */
  private static long asLong(EventPersister persister, byte[] ba) {
    VList vList = persister.getList(ba);
    long value = vList.getLong();
    persister.recycleList(vList);
    return value;
  }

  /**
   * Unlike the other decoders it does not recycle the list, since the list itself is the result.
   */
  private static VList asVList(EventPersister persister, byte[] ba) {
    return persister.getList(ba);
  }

  /**
   * Builds a VList of functionName, routineName, then the parameters, and writes it into
   * persister.buffer at offset 14, so callers take the buffer's lock first.
   */
  static int writeParameters(EventPersister persister, String functionName, String routineName,
                             Object[] parameters) {
    VList vList = persister.getList();
    vList.append(functionName);
    vList.append(routineName);
    return marshalParameters(vList, parameters, persister);
  }

  /**
   * Variant with only a class name before the parameters. It also writes into persister.buffer, so
   * callers must take that buffer's lock first.
   */
  public static int writeParameters(EventPersister persister, String className, Object[] parameters) {
    VList vList = persister.getList();
    vList.append(className);
    return marshalParameters(vList, parameters, persister);
  }

  /**
   * Bare variant with no leading name, used by remoteMethod, where the sub-code takes the place of
   * the name.
   */
  private static int writeParameters(EventPersister persister, Object[] parameters) {
    return marshalParameters(persister.getList(), parameters, persister);
  }

  private static int marshalParameters(VList vList, Object[] parameterArray,
                                       EventPersister persister) {
    /* marshal the array of parameters and copy the resulting byte array into the persister's buffer */
    List<Object> parameters = checkParameters(parameterArray);
    // The count written is the size after checkParameters, so trailing nulls are not counted: [a,
    // b, null] is sent as 2 followed by a and b.
    vList.append(parameters.size());
    for (Object parameter : parameters) {
      vList.append(parameter);
    }
    int len = vList.getLength();
    // copyData places the encoded list right after the 14 header bytes. The returned length is
    // what callers pass to writeHeader and to the call as the payload size.
    vList.copyData(persister.buffer, 14);
    // Recycling happens after both the length read and the copy, so neither uses a released list.
    persister.recycleList(vList);
    return len;
  }

  /**
   * Returns a new list, empty for a null array. Nulls are allowed only as a trailing run and are
   * dropped, while empty strings are kept as null entries: [x, "", null, null] gives [x, null],
   * and [x, null, y] throws XEPException.
   */
  private static List<Object> checkParameters(Object[] parameters) {
    /* check for null arguments. nulls must be all to the right */
    List<Object> parameterList = new ArrayList<Object>();
    if (parameters == null)
      return parameterList;
    for (int i = 0; i < parameters.length; i++) {
      if (parameters[i] == null) {
        for (int j = i + 1; j < parameters.length; j++) {
          if (parameters[j] != null)
            throw new XEPException(
                    "Cannot pass a non-null argument to the right of a null argument.");
        }
      } else if (parameters[i] instanceof String && ((String) parameters[i]).equals(""))
        parameterList.add(null);
      else
        parameterList.add(parameters[i]);
    }
    return parameterList;
  }

  /**
   * Builds a stream OID as a VList of the id, the stream class name chosen by binary, and the
   * caret-prefixed global. It returns a copy of the list's bytes so the list can be recycled.
   */
  private static byte[] stitchOID(EventPersister persister, String globalName, long id, boolean binary) {
    VList list = persister.getList();
    list.append(id);
    if (binary)
      list.append("%Stream.GlobalBinary");
    else
      list.append("%Stream.GlobalCharacter");
    list.append("^" + globalName);
    byte[] oid = list.copyData();
    persister.recycleList(list);
    return oid;
  }

  /**
   * Instance method, unlike the rest of the class. It returns null when the persister has no
   * InterfaceResolver and otherwise delegates, always passing null as the resolver's second
   * argument.
   */
  @SuppressWarnings({"unchecked", "UnusedParameters"})
  Class getImplementationClass(EventPersister persister, Class declaringClass, Class clazz) {
    InterfaceResolver interfaceResolver = persister.getInterfaceResolver();
    if (interfaceResolver == null)
      return null;
    else
      return interfaceResolver.getImplementationClass(declaringClass, null, clazz);
  }
}
