/*
 * Static helpers that list this host's interface addresses and that pack a 16-bit value into two
 * big-endian bytes and back.
 */
package cn.melneria.common.multicast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class Utils {
	public static String getLocalAddress(){
        String result = null;
        Enumeration enu = null;
        try{
	        enu = NetworkInterface.getNetworkInterfaces();
        } catch(SocketException e){
            return "localhost";
		}
        while(enu.hasMoreElements()){
            NetworkInterface ni = (NetworkInterface) enu.nextElement();
            Enumeration ias = ni.getInetAddresses();
            while(ias.hasMoreElements()){
                InetAddress i = (InetAddress)ias.nextElement();
                String addr = i.getHostAddress();
                if("127.0.0.1".equals(addr)) continue;
                else return addr;
            }
        }
        return result;
    }
    /**
     * Returns an empty set when the interfaces cannot be listed.
     */
    public static Set getAllLocalAddress(){
        Set result = new HashSet();
        Enumeration enu = null;
        try{
            enu = NetworkInterface.getNetworkInterfaces();
        } catch(SocketException e){
            return result;
        }
        while(enu.hasMoreElements()){
            NetworkInterface ni = (NetworkInterface) enu.nextElement();
            Enumeration ias = ni.getInetAddresses();
            while(ias.hasMoreElements()){
                InetAddress i = (InetAddress)ias.nextElement();
                String addr = i.getHostAddress();
                result.add(addr);
            }
        }
        return result;
    }

    public static int bytes2Word(byte[] data, int offset)
    {
        int word = 0;

        // The masks undo sign extension of the bytes: {0x01, 0x02} gives 0x0102 = 258, and {0xFF,
        // 0xFF} gives 65535 rather than -1.
        word |= (data[offset] << 8) & 0x0000FF00;
        word |= data[offset + 1] & 0x000000FF;
        return word;
    }

    /**
     * Keeps only the low 16 bits: 258 becomes {0x01, 0x02}, and 65536 becomes {0x00, 0x00}.
     */
    public static byte[] word2bytes(int word) {
        byte[] pack = new byte[2];
        pack[0] = (byte)((word & 0x0000FF00) >>> 8);
        pack[1] = (byte)(word & 0x000000FF);
        return pack;
    }
}
