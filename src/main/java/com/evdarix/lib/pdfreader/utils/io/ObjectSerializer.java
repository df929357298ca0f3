package com.evdarix.lib.pdfreader.utils.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Helper methods to save and restore serializable objects (exception safe)
 *
 */
public class ObjectSerializer {
    /**
     * @param object The object to serialize
     * @return The array of bytes containing serialized object
     */
    public static byte[] objectToByteArray(Object object) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = null;

        try {
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(object);
            // Closing flushes the buffered data before the bytes are read
            objectOutputStream.close();

            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            // Failures give null rather than an exception, so callers must check for null.
            return null;
        }
        finally {
            // After the close on success this has no further effect; it matters when writeObject
            // threw.
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /**
     * @param data The array of bytes encoding the object
     * @return The decoded object
     */
    public static Object byteArrayToObject(byte[] data) {
        // Runs before the try, so a null array throws instead of returning null.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        ObjectInputStream objectInputStream = null;

        try {
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            // A null result means bad data, an unknown class, or a serialized null.
            Object object = objectInputStream.readObject();
            objectInputStream.close();
            return object;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
            return null;
        }
        finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }
}
