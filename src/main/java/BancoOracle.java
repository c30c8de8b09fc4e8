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
        return DriverManager.getConnection("jdbc:oracle:thin:@" + ipBanco + ":" + nomeBanco,
                usuario, senha);
    }

    @Override
    public String getQuerySchemaVersion() {
        // Upper case because Oracle stores unquoted names that way; user_tables lists only the
        // tables of the connecting user, where the unqualified schema_version is created.
        return "select 1 from user_tables where TABLE_NAME = 'SCHEMA_VERSION'";
    }

    @Override
    public void executaSQL(StringBuffer script, BufferedReader br, Statement stm)
            throws IOException, SQLException {
        String linha;
        StringBuffer comando = new StringBuffer();
        while ((linha = br.readLine()) != null) {
            // script keeps every line, as in BancoPostgres, for the checksum.
            script.append(linha + "\n");
            // A "--" comment outside quotes is cut off and blank lines are dropped; a ";" ends a
            // statement only past the first column, and only the first ";" in the buffer is removed.
            linha = linha.replaceAll("^((?:[^'-]|'[^']*'|-(?!-))*)--.*$", "$1");
            if (!linha.trim().equals("")) {
                comando.append(linha + " ");
                if (linha.indexOf(";") > 0) {
                    comando.deleteCharAt(comando.indexOf(";"));
                    stm.addBatch(comando.toString());
                    comando.delete(0, comando.length());
                }
            }
        }
        // Nothing runs until the whole file is read; text after the last ";" is never sent.
        stm.executeBatch();
    }

}
