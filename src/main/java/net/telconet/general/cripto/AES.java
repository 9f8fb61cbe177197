package net.telconet.general.cripto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES 
{

    private static final String ALGORITMO = "AES/ECB/PKCS5Padding";

    /**
     * Funcion codificarAES nos retornara los bytes cifrados en AES de un mensaje, usando la sal como clave.
     *
     * @param mensaje | String que deseamos codificar
     * @param sal | Clave AES de 16 bytes
     * @return byte[] | mensaje cifrado
     * @throws Exception | Si hay un problema encriptando
     */
    public static byte[] codificarAES(String mensaje, byte[] sal) throws Exception 
    {
        Cipher cifrador = Cipher.getInstance(ALGORITMO);
        cifrador.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sal, "AES"));

        return cifrador.doFinal(mensaje.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Funcion decodificarAES nos retornara el mensaje original de unos bytes cifrados en AES con la sal como clave.
     *
     * @param cifrado | bytes cifrados en AES
     * @param sal | Clave AES de 16 bytes
     * @return String | mensaje desencriptado
     * @throws Exception | Si hay un problema desencriptando
     */
    public static String decodificarAES(byte[] cifrado, byte[] sal) throws Exception 
    {
        Cipher cifrador = Cipher.getInstance(ALGORITMO);
        cifrador.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sal, "AES"));

        return new String(cifrador.doFinal(cifrado), StandardCharsets.UTF_8);
    }

}
