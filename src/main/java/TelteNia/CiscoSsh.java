package TelteNia;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import net.telconet.general.red.General;

public class CiscoSsh extends JSch 
{

    public CiscoSsh(String host) 
    {
        hostname = host;
    }

    /**
     * Metodo para inicializar la conexion
     *
     * @param usuario
     * @param clave
     * @throws JSchException
     * @throws IOException
     */
    public void inicializarConexion(String usuario, String clave) throws JSchException, IOException 
    {
        prompt = "$";
        Properties config = new Properties();

        config.put("StrictHostKeyChecking", "no");

        session = getSession(usuario, hostname, 22);
        
        session.setPassword(clave);

        session.setConfig(config);

        session.connect(TIMEOUT_CONNECT);

        canal = session.openChannel("shell");

        datosHaciaServidor = new OutputStreamWriter(canal.getOutputStream());
        datosDesdeServidor = canal.getInputStream();

        ((ChannelShell) canal).setPtyType("vt102");

        canal.connect(TIMEOUT_CONNECT);
    }

    /**
     * Metodo para conectarse al servidor
     *
     * @param usuario
     * @param clave
     * @throws JSchException
     * @throws IOException
     */
    public void conectar(String usuario, String clave) throws JSchException, IOException 
    {

        if (probarPing) 
        {

            if (!(General.hostEsAlcanzable(hostname))) 
            {
                throw new IOException("[ " + hostname + " ] El host no es alcanzable a nivel de red ...");
            }
        }

        inicializarConexion(usuario, clave);

        leerHasta("$", true);
    }

    public boolean estaConectado() 
    {
        return (session != null) && session.isConnected();
    }

    public void desconectar() 
    {
        session.disconnect();
    }

    /**
     * Metodo que escribe los datos
     *
     * @param valor
     */
    public void escribir(String valor) 
    {
        try
        {
            
            datosHaciaServidor.write(valor + "\n");

            datosHaciaServidor.flush();
            
            if (this.imprimirBuffer) 
            {
                System.out.println(valor);
            }

        }
        catch (Exception e)
        {
                if (this.imprimirStackEnExcepcion)
                { e.printStackTrace(); }
        }
    }

    /**
     * Metodo para leer hasta
     */
    public String leerHasta(String patron, boolean detenerSiContienePrompt) 
    {
        Timer t = new Timer(true);
        try 
        {
            TimerTask temporizador = new TimerTask() 
            {

                public void run() 
                {
                    continuar = false;
                    // cierra el canal para que termine la lectura que espera datos
                    canal.disconnect();
                }

            };
            t.schedule(temporizador, MAX_TIMER_RECEIVE_DATA);

            contNoData = 0;

            char ultimoCaracter = patron.charAt(patron.length() - 1);

            StringBuffer sb = new StringBuffer();
            char ch = (char) datosDesdeServidor.read();

            this.continuar = true;

            do 
            {
                if (this.imprimirBuffer)
                { System.out.print(ch); }
                

                char caracterAnterior = ch;

                sb.append(ch);

                if (ch == '-') 
                {

                    if (sb.toString().length() >= 8) 
                    {
                        if (sb.toString()
                                .substring(sb.toString().length() - 8, sb.toString().length())
                                .equals("--More--")) 
                        {
                            datosHaciaServidor.write(" \n");
                            datosHaciaServidor.flush();
                        }
                    }
                }

                if ((ch == ultimoCaracter) && (sb.toString().endsWith(patron))) 
                {
                    t.cancel();
                    String tmpStr = sb.toString();
                    tmpStr = tmpStr.replaceAll("\b", "");
                    tmpStr = tmpStr.replaceAll("--More--", "");
                    return tmpStr;

                }
                else 
                {
                    if (detenerSiContienePrompt && sb.toString().endsWith(prompt)) 
                    {
                        t.cancel();
                        String tmpStr = sb.toString();
                        tmpStr = tmpStr.replaceAll("\b", "");
                        tmpStr = tmpStr.replaceAll("--More--", "");
                        return tmpStr;

                    }
                }

                ch = (char) datosDesdeServidor.read();

                if (ch > 255) 
                {
                    if (ch == caracterAnterior) 
                    {
                        contNoData++;
                    }
                }

                if (contNoData >= MAX_NO_DATA) 
                {
                    t.cancel();
                    continuar = false;
                }

            } while (continuar && ch > 0);

            return null;

        } 
        catch (Exception e) 
        {
                if (this.imprimirStackEnExcepcion)
                { e.printStackTrace(); }
        }
        finally 
        {
            t.cancel();
        }

        return null;
    }

    /**
     * Indica si se puede imprimir el StackTrace de una excepcion en caso de existir fallo en el metodo
     * leer
     *
     * @return true si se permite imprimir, de lo contrario false
     */
    public boolean sePermiteImprimirStackEnExcepcion()
    {
        return this.imprimirStackEnExcepcion;
    }

    /**
     * Permite Predeterminar la impresion del stack en una excepcion
     *
     * @param imprimirStackEnExcepcionB
     */
    public void permitirImprimirStackEnExcepcion(boolean imprimirStackEnExcepcionB)
    {
        this.imprimirStackEnExcepcion = imprimirStackEnExcepcionB;
    }

    /**
     * Indica si se permite realizar Pings de verificacion antes de ejecutar la conexion
     *
     * @return true | Si se permite realizar el ping antes de la conexion
     */
    public boolean sePermitePruebaPing()
    {
        return this.probarPing;
    }

    /**
     * Predetermina si se debe probar el ping antes de ejecutar la conexion
     *
     * @param probarPingB | true si se debe realizar, false de lo contrario
     */
    public void habilitarPruebaPing(boolean probarPingB)
    {
        this.probarPing = probarPingB;
    }

    /**
     * Indica si se puede imprimir o no el buffer que esta en el metodo leer
     *
     * @return true si se permite imprimir, de lo contrario false
     */
    public boolean sePermiteImprimirBuffer()
    {
        return this.imprimirBuffer;
    }

    /**
     * Predetermina si se puede o no imprimir el buffer del metodo leer
     *
     * @param imprimirBufferB true | si quiere imprimir, de lo contrario false
     */
    public void permitirImprimirBuffer(boolean imprimirBufferB)
    {
        this.imprimirBuffer = imprimirBufferB;
    }

    /**
     * Obtenemos el prompt que contiene el dispositivo
     *
     * @return prompt | Prompt del dispositivo
     */
    public String obtenerPrompt()
    {
        return this.prompt;
    }

    private volatile boolean continuar = false;
    private String hostname;
    private String prompt;
    private Session session;
    private static final int TIMEOUT_CONNECT = 300000; // 5min
    // NO MODIFICAR EL VALOR DE "MAX_TIMER_RECEIVE_DATA", EL MISMO SIRVE TAMBIEN PARA DETECTAR QUE EL COMANDO SE TORNA
    // MUY LENTO
    private static final int MAX_TIMER_RECEIVE_DATA = 300000; // 5min
    private OutputStreamWriter datosHaciaServidor;
    private InputStream datosDesdeServidor;
    Channel canal;
    private int contNoData = 0;
    private boolean imprimirBuffer = false;
    private boolean probarPing = false;
    private boolean imprimirStackEnExcepcion = false;

    static final int MAX_NO_DATA = 15;

}
