package net.telconet.general.red;

import java.io.IOException;
import java.net.InetAddress;

public class General 
{

    private static final int TIMEOUT_PING = 3000; // 3seg

    /**
     * Indica si el host responde a nivel de red
     *
     * @param host | Nombre o direccion del host
     * @return true si el host responde dentro del tiempo de espera, de lo contrario false
     */
    public static boolean hostEsAlcanzable(String host) 
    {
        try 
        {
            return InetAddress.getByName(host).isReachable(TIMEOUT_PING);
        } 
        catch (IOException e) 
        {
            return false;
        }
    }

}
