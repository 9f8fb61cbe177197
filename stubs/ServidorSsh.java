// STAND-IN: reemplazo del servicio SSH del servidor de correo, solo para pruebas y uso local.
// Servidor SSH (Apache MINA sshd) en 127.0.0.1:22 con ingreso por clave y una terminal que imprime
// el prompt "$ ", repite cada linea con CRLF, la corre con /bin/sh (stubs/ primero en el PATH) y
// devuelve su salida con CRLF. El zmprov de stubs/ guarda las cuentas en un archivo nuevo en cada inicio.

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class ServidorSsh 
{

    /**
     * Inicia el servidor para el usuario y la clave dados
     *
     * @param usuario
     * @param clave
     * @return servidor | El servidor iniciado
     * @throws Exception
     */
    public static SshServer iniciar(String usuario, String clave) throws Exception 
    {
        File cuentas = File.createTempFile("cuentas", ".txt");
        cuentas.deleteOnExit();

        SshServer servidor = SshServer.setUpDefaultServer();
        servidor.setHost("127.0.0.1");
        servidor.setPort(22);
        servidor.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        servidor.setPasswordAuthenticator((u, c, sesion) -> usuario.equals(u) && clave.equals(c));
        servidor.setShellFactory(canal -> new Terminal(cuentas.getAbsolutePath()));
        servidor.start();

        return servidor;
    }

    public static void main(String[] args) throws Exception 
    {
        iniciar(args[0], args[1]);
        System.out.println("Servidor SSH de prueba en 127.0.0.1:22");
        Thread.sleep(Long.MAX_VALUE);
    }

    /**
     * Terminal que corre cada linea recibida con /bin/sh
     */
    private static class Terminal implements Command, Runnable 
    {

        private final String cuentas;
        private InputStream entrada;
        private OutputStream salida;
        private ExitCallback alSalir;

        Terminal(String cuentas) 
        {
            this.cuentas = cuentas;
        }

        public void setInputStream(InputStream entrada) 
        {
            this.entrada = entrada;
        }

        public void setOutputStream(OutputStream salida) 
        {
            this.salida = salida;
        }

        public void setErrorStream(OutputStream error) 
        {
        }

        public void setExitCallback(ExitCallback alSalir) 
        {
            this.alSalir = alSalir;
        }

        public void start(ChannelSession canal, Environment ambiente) 
        {
            Thread hilo = new Thread(this, "terminal");
            hilo.setDaemon(true);
            hilo.start();
        }

        public void destroy(ChannelSession canal) 
        {
            // el hilo termina cuando se cierra la entrada del canal
        }

        public void run() 
        {
            try 
            {
                escribir("$ ");
                StringBuilder linea = new StringBuilder();
                int b;

                while ((b = entrada.read()) != -1) 
                {
                    if (b == '\r') 
                    {
                        continue;
                    }
                    if (b != '\n') 
                    {
                        linea.append((char) b);
                        continue;
                    }
                    escribir(linea + "\n");
                    escribir(ejecutar(linea.toString()) + "$ ");
                    linea.setLength(0);
                }
            } 
            catch (Exception e) 
            {
                // la sesion se cerro
            }
            alSalir.onExit(0);
        }

        private String ejecutar(String linea) throws Exception 
        {
            ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", linea).redirectErrorStream(true);
            pb.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
            pb.environment().put("ZMPROV_CUENTAS", cuentas);
            Process proceso = pb.start();
            String texto = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            proceso.waitFor();

            return texto;
        }

        private void escribir(String texto) throws Exception 
        {
            salida.write(texto.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
            salida.flush();
        }
    }

}
