/*
 * Command-line tool that takes an action code, an account name and a password, opens an SSH shell
 * on a host with a fixed service account, and runs zmprov commands there to create an account,
 * change its password, delete it or check it, or only encrypts or decrypts a value with CriptoAES.
 * main dispatches on the action. existeUsuario decides whether the account is listed. Both go
 * through ejecutaComando, which writes a command and reads the shell output up to the prompt.
 * Every value placed in a command is wrapped by citarShell, and the outcome is printed as one JSON
 * object with status, mensaje and, for some actions, clave.
 */
package TelteNia;

import JalroRo.CriptoAES;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class TelteNia_2 {

    /**
     * Static state shared between main and existeUsuario: existeUsuario reads accion so that the
     * reserved-name check applies only when creating.
     */
    private static String accion;
    private static String usuario;
    private static String clave;
    private static String compania = "compania-ejemplo";
    private static String usuarioServer = "usuario_servicio";
    /**
     * The service account password comes from the CLAVE_SERVIDOR environment variable, and the
     * host comes from the host system property, falling back to the fixed address.
     */
    private static String claveServer = System.getenv("CLAVE_SERVIDOR");
    private static String host = System.getProperty("host", "203.0.113.18");
    private static String dominio = "@correo.example";
    private static String claveCifrada;
    private static String claveCifradaAES;
    private static String salida;
    private static String mensaje = "";
    private static String comando;

    public static void main(String[] args) throws Exception {

        JSONObject jsonRespuesta = new JSONObject();

        // Exactly three arguments are required; any other count skips the connection and reports
        // the usage error.
        if (args.length == 3) {
            accion = args[0];
            usuario = args[1] + dominio;
            clave = args[2];

            // The connection is opened for every action, including EC and DC, which only use
            // CriptoAES; a failed connect lands in the catch below as an unhandled error.
            CiscoSsh server = new CiscoSsh(host);
            try {
                server.conectar(usuarioServer, claveServer);
                if ("C".equals(accion)) {
                    mensaje = existeUsuario(usuario, server);

                    // For creation an empty result means no reserved name was hit and the grep
                    // found no account; any text is already the error message.
                    if (mensaje.length() == 0) {
                        //crear el usuario
                        comando = "zmprov ca " + citarShell(usuario) + " " + citarShell(clave);

                        // Creation is reported as ok whatever zmprov printed; its output is
                        // appended to the success message.
                        mensaje = ejecutaComando(comando, server);

                        claveCifradaAES = CriptoAES.codificar(clave);
                        jsonRespuesta.put("status", "ok");
                        jsonRespuesta.put("mensaje", "Se creó al usuario exitosamente." + mensaje);
                        jsonRespuesta.put("clave", claveCifradaAES);
                    } else {
                        jsonRespuesta.put("status", "error");
                        jsonRespuesta.put("mensaje", mensaje);
                    }
                } else if ("CC".equals(accion)) {
                    mensaje = existeUsuario(usuario, server);

                    // Here a non-empty result means the account exists; mensaje is cleared so that
                    // the zmprov output alone decides success, with empty output counting as ok.
                    if (mensaje.length() > 0) {
                        mensaje = "";
                        comando = "zmprov sp " + citarShell(usuario) + " " + citarShell(clave);

                        mensaje = ejecutaComando(comando, server);

                        claveCifradaAES = CriptoAES.codificar(clave);
                        if (mensaje.length() == 0) {
                            jsonRespuesta.put("status", "ok");
                            jsonRespuesta.put("mensaje", "Se ejecutó exitosamente el cambio de contraseña.");
                            jsonRespuesta.put("clave", claveCifradaAES);
                        } else {
                            jsonRespuesta.put("status", "error");
                            jsonRespuesta.put("mensaje", "Error en el cambio de contraseña.");
                        }
                    } else {
                        jsonRespuesta.put("status", "error");
                        jsonRespuesta.put("mensaje", "El usuario " + usuario + " no existe.");
                    }
                } else if ("E".equals(accion)) {
                    mensaje = existeUsuario(usuario, server);

                    if (mensaje.length() > 0) {
                        mensaje = "";
                        comando = "zmprov da " + citarShell(usuario);

                        mensaje = ejecutaComando(comando, server);

                        if (mensaje.length() == 0) {
                            jsonRespuesta.put("status", "ok");
                            jsonRespuesta.put("mensaje", "Se eliminó exitosamente al usuario " + usuario);
                        } else {
                            jsonRespuesta.put("status", "error");
                            jsonRespuesta.put("mensaje", "Error en la eliminación de usuario.");
                        }
                    } else {
                        jsonRespuesta.put("status", "error");
                        jsonRespuesta.put("mensaje", "El usuario " + usuario + " no existe.");
                    }
                } else if ("V".equals(accion)) {
                    mensaje = existeUsuario(usuario, server);

                    if (mensaje.length() > 0) {
                        jsonRespuesta.put("status", "ok");
                        jsonRespuesta.put("mensaje", "El usuario si existe.");
                    } else {
                        jsonRespuesta.put("status", "error");
                        jsonRespuesta.put("mensaje", "El usuario no existe.");
                    }
                } else if ("EC".equals(accion)) {
                    // EC returns the password encrypted as hex; DC below expects such a hex string
                    // in args[2].
                    String claveCod = CriptoAES.codificar(clave);
                    
                    if (claveCod.length() > 0) {
                        jsonRespuesta.put("status", "ok");
                        jsonRespuesta.put("mensaje", "Se encripto correctamente");
                        jsonRespuesta.put("clave", claveCod);
                    } else {
                        jsonRespuesta.put("status", "error");
                        jsonRespuesta.put("mensaje", "Error al decodificar la clave.");
                    }
                }
                else if ("DC".equals(accion)) 
                {
                    String claveDecod = CriptoAES.decodificar(clave);
                    
                    if (claveDecod.length() > 0)
                    {
                        jsonRespuesta.put("status", "ok");
                        jsonRespuesta.put("mensaje", "Se desencripto correctamente");
                        jsonRespuesta.put("clave", claveDecod);
                    }
                    else {
                        jsonRespuesta.put("status", "error");
                        jsonRespuesta.put("mensaje", "Error al decodificar la clave.");
                    }
                }

            } catch (Exception e) {
                // Any exception from connecting, from the commands or from CriptoAES becomes an
                // error status carrying the exception text.
                jsonRespuesta.put("status", "error");
                jsonRespuesta.put("mensaje", "Error no controlado: " + e.toString());
            } finally {
                // Guarded because desconectar calls disconnect on the session, which stays null if
                // the connection never got that far.
                if (server.estaConectado()) {
                    server.desconectar();
                }
            }

        } else {
            jsonRespuesta.put("status", "error");
            jsonRespuesta.put("mensaje", "Debe enviar 3 parámetros: Acción, Usuario, Contraseña");
        }
        System.out.println(jsonRespuesta.toJSONString());
    }

    /**
     * Sends the command, reads until the next "$" (also the prompt CiscoSsh sets), strips the
     * echoed command and drops every line containing the prompt. For example, output "zmprov da
     * 'a'\nfailure\nsrv$" leaves the lines "", "failure" and "srv$"; the last is dropped and
     * trimming gives "failure". With a single line nothing is filtered or trimmed.
     */
    public static String ejecutaComando(String comando, CiscoSsh server) {
        server.escribir(comando);
        String salida = server.leerHasta("$", true);

        // Pattern.quote keeps characters of the command, such as | or quotes, from being read as
        // regex syntax.
        salida = salida.replaceAll(Pattern.quote(comando), "");
        String[] lineas = salida.split("\n");

        if (lineas.length > 1) {

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < lineas.length; i++) {
                if (!lineas[i].contains(server.obtenerPrompt())) {
                    sb.append(lineas[i] + "\n");
                }
            }
            salida = sb.toString();
            salida = salida.trim();
        }
        return salida;
    }

    public static String existeUsuario(String usuario, CiscoSsh server) {
        //Valida
        String[] usuariosNoPermitidos = {"root", "admin", "apache", "og-admin", "sit"};
        usuario = usuario.toLowerCase();

        for (int i = 0; i < usuariosNoPermitidos.length; i++) {
            // solo al crear: las demas acciones toman una respuesta no vacia como "la cuenta existe"
            if ("C".equals(accion) && (usuariosNoPermitidos[i] + dominio).equals(usuario)) {
                return "No puede utilizar el usuario " + usuariosNoPermitidos[i];
            }
        }

        //Buscar cuenta
        salida = ejecutaComando("zmprov -l gaa | grep -Fx " + citarShell(usuario), server);
        // The grep above uses -Fx, which matches a whole line as a fixed string, so a name that is
        // only a prefix of another account gives no output.
        if (salida.length() != 0) {
            salida = "El usuario ya existe. " + salida;
        }

        return salida;
    }

    // Encierra el valor entre comillas simples para que la shell remota lo tome como un solo argumento literal
    private static String citarShell(String valor) {
        // Null becomes an empty quoted argument rather than a missing one.
        if (valor == null) {
            return "''";
        }
        // Each ' closes the quote, adds an escaped quote and reopens it; for example o'neil
        // becomes 'o'\''neil'.
        return "'" + valor.replace("'", "'\\''") + "'";
    }

}
