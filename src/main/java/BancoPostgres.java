/*
 * PostgreSQL dialect: SQL passes through unchanged, connections use a jdbc:postgresql URL, and a
 * script file is sent whole in one execute call.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class BancoPostgres extends Banco {

    @Override
    public String getParametro(String sql) { return sql; }

    @Override
    public Connection getConnection(String ipBanco, String nomeBanco, String usuario, String senha)
            throws ClassNotFoundException, SQLException {
    Class.forName("org.postgresql.Driver");
    // ipBanco may hold host:port, which fits the //host:port/database form.
    return DriverManager.getConnection("jdbc:postgresql://"+ipBanco+"/"+nomeBanco,
            usuario,senha);
    }

    @Override
    public String getQuerySchemaVersion() {
        // Only the public schema is searched, matching the public.schema_version table DBManager
        // creates.
        return "select 1 from information_schema.tables where table_schema = 'public' and table_name = 'schema_version'; ";
    }

    @Override
    public void executaSQL(StringBuffer script, BufferedReader br, Statement stm)
            throws IOException, SQLException {
        String linha;
        while ((linha = br.readLine()) != null) {
            script.append(linha +"\n");
        }
        // The whole file goes in a single call, leaving statement splitting to the server.
        stm.execute(script.toString());
    }
}
