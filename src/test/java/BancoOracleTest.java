/*
 * Checks that the Oracle Banco rewrites the PostgreSQL-style statements DBManager builds, and that
 * its executaSQL splits a script into commands. Each command runs once on a connection from
 * DBManagerTest.conecta, and the text read is copied into a buffer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The Oracle dialect as DBManager gets it; its statements run on the PostgreSQL test database,
 * since no Oracle server can be had here.
 */
class BancoOracleTest {

	@Test
	void reescreveOSqlDoDBManagerEExecutaCadaComandoDoScriptUmaVez() throws Exception {
		Banco banco = Banco.Tipo.valueOf(Banco.BANCO_ORACLE).getBanco();
		// The expected rewrite drops the public. prefix, turns now() into sysdate and turns false
		// into 0; in the update below, true becomes 1.
		assertEquals("insert into schema_version values('v','d','SQL','s',1,'u',sysdate,5,'SUCCESS',0)",
				banco.getParametro("insert into public.schema_version values('v','d','SQL','s',1,'u',now(),5,'SUCCESS',false)"));
		assertEquals("update schema_version set current_version = 1 where version = 'x'",
				banco.getParametro("update public.schema_version set current_version = true where version = 'x'"));

		String script = "-- cria a tabela\ncreate table oracle_teste (id integer);\n\ninsert into oracle_teste\n  values (1);\n"
				+ "insert into oracle_teste values (2);\ninsert into oracle_teste values (3); -- terceiro\n"
				+ "insert into oracle_teste values (length('a--b'));\n";
		StringBuffer lido = new StringBuffer();
		try (Connection con = DBManagerTest.conecta(); Statement stm = con.createStatement()) {
			// Dropping first keeps the script's create table from failing when the table was left
			// over from another run.
			stm.execute("drop table if exists oracle_teste");
			banco.executaSQL(lido, new BufferedReader(new StringReader(script)), stm);
			// Every line read, comments and blank lines included, must reach lido unchanged.
			assertEquals(script, lido.toString());
			ResultSet rs = stm.executeQuery("select string_agg(id::text, ',' order by id) from oracle_teste");
			rs.next();
			// 4 comes from length('a--b'), so the -- inside the quoted string must not be cut as a
			// comment. The two-line insert of 1 must run exactly once.
			assertEquals("1,2,3,4", rs.getString(1));
		}
	}
}
