import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import JalroRo.CriptoAES;
import TelteNia.CiscoSsh;
import TelteNia.TelteNia_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.sshd.server.SshServer;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pruebas de las acciones contra el servidor SSH de prueba de stubs/
 */
public class TelteNia_2Test 
{

    private static final String USUARIO_SERVER = "usuario_servicio";
    /**
     * The same value is the password the local server accepts and the one the tests log in with.
     */
    private static final String CLAVE_SERVER = System.getenv("CLAVE_SERVIDOR");
    private static SshServer servidor;

    @BeforeClass
    public static void iniciarServidor() throws Exception 
    {
        System.setProperty("host", "127.0.0.1");
        servidor = ServidorSsh.iniciar(USUARIO_SERVER, CLAVE_SERVER);
    }

    @AfterClass
    public static void detenerServidor() throws Exception 
    {
        // Passing true stops the server at once instead of waiting for open sessions to close.
        servidor.stop(true);
    }

    // Corre el programa como lo haria un usuario y lee el JSON que imprime
    private static JSONObject ejecutar(String... args) throws Exception 
    {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush with UTF-8 makes everything main prints land in the buffer before it is
        // parsed.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try 
        {
            TelteNia_2.main(args);
        } 
        finally 
        {
            // Restoring in finally keeps System.out redirected for no later test, even when main
            // throws.
            System.setOut(original);
        }
        // Parsing fails unless main printed exactly one JSON object.
        return (JSONObject) new JSONParser().parse(buffer.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void crear() throws Exception 
    {
        JSONObject r = ejecutar("C", "crear", "secreta");
        assertEquals("ok", r.get("status"));
        assertEquals("secreta", CriptoAES.decodificar((String) r.get("clave")));

        // The account from the previous step still exists, so creating it again must fail.
        r = ejecutar("C", "crear", "otra");
        assertEquals("error", r.get("status"));
        assertTrue(((String) r.get("mensaje")).startsWith("El usuario ya existe."));

        // una cuenta cuyo nombre esta dentro de otra existente no se toma como existente
        assertEquals("ok", ejecutar("C", "rear", "clave").get("status"));

        // los usuarios reservados no se crean
        r = ejecutar("C", "Root", "clave");
        // A differently cased "Root" is still refused, and the next line confirms no root account
        // was made.
        assertEquals("No puede utilizar el usuario root", r.get("mensaje"));
        assertEquals("El usuario no existe.", ejecutar("V", "root", "x").get("mensaje"));
    }

    @Test
    public void cambiarClave() throws Exception 
    {
        ejecutar("C", "cambiar", "vieja");
        JSONObject r = ejecutar("CC", "cambiar", "nueva");
        assertEquals("ok", r.get("status"));
        assertEquals("nueva", CriptoAES.decodificar((String) r.get("clave")));

        // Changing the key of an account that was never created reports an error instead of
        // creating it.
        assertEquals("error", ejecutar("CC", "noexiste", "nueva").get("status"));
    }

    @Test
    public void eliminar() throws Exception 
    {
        ejecutar("C", "eliminar", "clave");
        assertEquals("ok", ejecutar("E", "eliminar", "x").get("status"));
        assertEquals("El usuario no existe.", ejecutar("V", "eliminar", "x").get("mensaje"));
        // A second delete of the same account fails because the first one removed it.
        assertEquals("error", ejecutar("E", "eliminar", "x").get("status"));
    }

    @Test
    public void verificar() throws Exception 
    {
        ejecutar("C", "verificar", "clave");
        // The third argument is given only because three parameters are required.
        JSONObject r = ejecutar("V", "verificar", "x");
        assertEquals("ok", r.get("status"));
        assertEquals("El usuario si existe.", r.get("mensaje"));
    }

    @Test
    public void encriptarYDesencriptar() throws Exception 
    {
        // AES/ECB/PKCS5Padding con la sal de SAL_AES como clave, igual que: openssl enc -aes-128-ecb -K <sal en hex>
        JSONObject r = ejecutar("EC", "x", "secreta");
        // ECB uses no IV, so the output is fixed; the 7 bytes of "secreta" pad to one 16-byte
        // block, giving 32 hex characters.
        assertEquals("19552d66943bd5f804b6476c0d895508", r.get("clave"));

        r = ejecutar("DC", "x", (String) r.get("clave"));
        assertEquals("ok", r.get("status"));
        assertEquals("secreta", r.get("clave"));

        // "zz" cannot be a whole cipher block, so decryption throws and main reports the error.
        r = ejecutar("DC", "x", "zz");
        assertEquals("error", r.get("status"));
        assertTrue(((String) r.get("mensaje")).startsWith("Error no controlado:"));
        // tras el error la sesion se cierra: no queda su hilo de conexion
        for (Thread hilo : Thread.getAllStackTraces().keySet()) 
        {
            if (hilo.getName().startsWith("Connect thread")) 
            {
                // Each matching thread gets up to 2 seconds to end before it is checked.
                hilo.join(2000);
                assertFalse(hilo.getName(), hilo.isAlive());
            }
        }
    }

    @Test
    public void cantidadDeParametros() throws Exception 
    {
        // Two arguments instead of three are rejected before any action runs.
        JSONObject r = ejecutar("V", "x");
        assertEquals("error", r.get("status"));
        assertTrue(((String) r.get("mensaje")).startsWith("Debe enviar 3 parámetros:"));
    }

    @Test
    public void conectarConPruebaPing() throws Exception 
    {
        CiscoSsh ssh = new CiscoSsh("127.0.0.1");
        ssh.habilitarPruebaPing(true);
        ssh.conectar(USUARIO_SERVER, CLAVE_SERVER);
        assertTrue(ssh.estaConectado());
        ssh.desconectar();
        assertFalse(ssh.estaConectado());

        // Names under .invalid never resolve, so the ping check must fail and conectar must throw.
        CiscoSsh inalcanzable = new CiscoSsh("host.invalid");
        inalcanzable.habilitarPruebaPing(true);
        IOException e = assertThrows(IOException.class, () -> inalcanzable.conectar(USUARIO_SERVER, CLAVE_SERVER));
        assertTrue(e.getMessage().contains("no es alcanzable"));
    }

}
