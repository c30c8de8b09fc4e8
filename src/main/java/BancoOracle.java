import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class BancoOracle extends Banco {

    @Override
    public String getParametro(String sql) {
        sql = sql.replace("now()", "sysdate");
        sql = sql.replace("public.schema_version", "schema_version");
        sql = sql.replace("true", "1");
        sql = sql.replace("false", "0");
        return sql;
    }

    @Override
    public Connection getConnection(String ipBanco, String nomeBanco, String usuario, String senha)
            throws ClassNotFoundException, SQLException {
        Class.forName("oracle.jdbc.OracleDriver");
        // ipBanco carries "host:port", so host:1521 and base db give
        // jdbc:oracle:thin:@host:1521:db.
        Connection con = DriverManager.getConnection("jdbc:oracle:thin:@" + ipBanco + ":" + nomeBanco,
                usuario, senha);
        return con;
    }

    @Override
    public String getQuerySchemaVersion() {
        // Upper case because Oracle stores unquoted names that way; all_tables lists every table
        // the user can see.
        return "select 1 from all_tables where TABLE_NAME = 'SCHEMA_VERSION'";
    }

    @Override
    public void executaSQL(StringBuffer script, BufferedReader br, Statement stm)
            throws IOException, SQLException {
        String linha;
        while ((linha = br.readLine()) != null) {
            // Blank lines and any line containing "--" are dropped whole; a ";" ends a statement
            // only past the first column, and only the first ";" in the buffer is removed.
            if (!linha.trim().equals("") && linha.indexOf("--") < 0) {
                script.append(linha + " ");
                if (linha.indexOf(";") > 0) {
                    script.deleteCharAt(script.indexOf(";"));
                    stm.addBatch(script.toString());
                    script.delete(0, script.length());
                }
            }
        }
        // Nothing runs until the whole file is read; text after the last ";" is never sent.
        stm.executeBatch();
    }

}
