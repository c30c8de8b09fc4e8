/*
 * Abstract database dialect: the Tipo enum turns a name into a new BancoPostgres or BancoOracle.
 * Each dialect adapts SQL text, opens a JDBC connection, gives the query that checks for
 * schema_version, and runs a script read line by line.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class Banco {
    /**
     * These values equal the Tipo constant names, so Tipo.valueOf accepts them.
     */
    public static final String BANCO_POSTGRES = "postgres";
    public static final String BANCO_ORACLE = "oracle";

    public enum Tipo {
        postgres {
            @Override
            public Banco getBanco() {
                return new BancoPostgres();
            }
        },
        oracle {
            @Override
            public Banco getBanco() {
                return new BancoOracle();
            }
        };
        public abstract Banco getBanco();

    }

    public abstract String getParametro(String sql);

    public abstract Connection getConnection(String ipBanco, String nomeBanco, String usuario, String senha)
            throws ClassNotFoundException, SQLException;

    public abstract String getQuerySchemaVersion();

    /**
     * Implementations append every line read to script.
     */
    public abstract void executaSQL(StringBuffer script, BufferedReader br, Statement stm)
            throws IOException, SQLException;
}
