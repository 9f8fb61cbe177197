package JalroRo;

import net.telconet.general.cripto.AES;

import org.apache.commons.codec.binary.Hex;

public class CriptoAES 
{

    private static class Sal 
    {

        private static final String sal = System.getenv("SAL_AES");

        /**
         * Obtenemos la sal
         *
         * @return
         */
        public static byte[] obtenerSal() 
        {
            return sal.getBytes();
        }

    }

    public static void main(String[] args) 
    {
    }

    /**
     * Funcion codificar nos retornara en un String (Hexadecimal) un input (String) codificado con nuestra SAL.
     *
     * @param mensaje | String que deseamos codificar
     * @return codificado | String codificada en base hexadecimal
     * @throws Exception | Si hay un problema encriptando
     */
    public static String codificar(String mensaje) throws Exception 
    {

        return new String(Hex.encodeHex(AES.codificarAES(mensaje, Sal.obtenerSal())));

    }

    /**
     * Funcion decodificar nos retornara el String (mensaje) decodificado con nuestra SAL.
     *
     * @param mensaje | String codificada en el formato AES
     * @return String | mensaje desencriptado
     * @throws Exception | Si hay un problema desencriptando
     */
    public static String decodificar(String mensaje) throws Exception 
    {

        return AES.decodificarAES(Hex.decodeHex(mensaje.toCharArray()), Sal.obtenerSal());
    }

}
