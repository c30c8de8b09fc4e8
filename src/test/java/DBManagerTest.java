/*
 * Drives DBManager end to end. Each test writes .sql files into a temporary folder and runs
 * DBManager in a child JVM with the connection arguments, the folder and an optional tag. It then
 * checks the exit code, the "Executar " lines of the output, and rows in public.schema_version and
 * the created tables. executa stores the merged output in saida, which executados and the
 * assertions read, so a run must come first. limpaBanco drops the schema before each test, so
 * every first run starts without a schema_version table.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs DBManager in a child JVM, as the command line does, against the PostgreSQL database that
 * the environment names: DB_ENDERECO (host:porta), DB_BASE, DB_USUARIO and DB_SENHA. The schema
 * public is emptied before each test.
 */
class DBManagerTest {
	/**
	 * Used both to log in and as the installed_by value the rows are expected to carry.
	 */
	private static final String USUARIO = System.getenv("DB_USUARIO");

	@TempDir
	Path pasta;
	/**
	 * Holds the stdout and stderr of the latest child run; it is null until executa runs.
	 */
	private String saida;

	/**
	 * Opens a new connection on each call; BancoOracleTest shares it.
	 */
	static Connection conecta() throws Exception {
		return new BancoPostgres().getConnection(System.getenv("DB_ENDERECO"), System.getenv("DB_BASE"), USUARIO,
				System.getenv("DB_SENHA"));
	}

	@BeforeEach
	void limpaBanco() throws Exception {
		try (Connection con = conecta(); Statement stm = con.createStatement()) {
			// cascade also removes schema_version and any tables left by earlier tests.
			stm.execute("drop schema public cascade; create schema public");
		}
	}

	private int executa(String... args) throws Exception {
		// Reuses the test JVM's java binary and class path, so the DBManager being tested is the
		// one on the test class path.
		List<String> comando = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "DBManager"));
		comando.addAll(List.of(args));
		// Merging stderr puts error messages into saida, and reading all output before waitFor
		// keeps the child from blocking on a full pipe.
		Process processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
		saida = new String(processo.getInputStream().readAllBytes());
		return processo.waitFor();
	}

	/**
	 * Argument order is address, base, user, password, folder, then the optional tag.
	 */
	private int roda(String... tag) throws Exception {
		return executa(Stream.concat(Stream.of(System.getenv("DB_ENDERECO"), System.getenv("DB_BASE"), USUARIO,
				System.getenv("DB_SENHA"), pasta.toString()), Stream.of(tag)).toArray(String[]::new));
	}

	private void escreve(String nome, String sql) throws Exception {
		Files.writeString(pasta.resolve(nome), sql);
	}

	/**
	 * Values bind to the ? marks in order; each row becomes its columns joined with ";".
	 */
	private List<String> consulta(String sql, Object... valores) throws Exception {
		List<String> linhas = new ArrayList<>();
		try (Connection con = conecta(); PreparedStatement stm = con.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++) {
				stm.setObject(i + 1, valores[i]);
			}
			ResultSet rs = stm.executeQuery();
			while (rs.next()) {
				List<String> colunas = new ArrayList<>();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
					colunas.add(rs.getString(c));
				}
				linhas.add(String.join(";", colunas));
			}
		}
		return linhas;
	}

	private List<String> executados() {
		// substring(9) cuts exactly the nine characters of "Executar ", leaving the script file
		// name.
		return saida.lines().filter(l -> l.startsWith("Executar ")).map(l -> l.substring(9)).collect(Collectors.toList());
	}

	/**
	 * The I1 script runs after B1 of the same version, so it should be the row marked as current
	 * version.
	 */
	private void escreveCarga() throws Exception {
		escreve("XXXX1.0.0_B1_1__cria_tabela.sql", "create table cliente (id integer, nome varchar(20));\n");
		escreve("XXXX1.0.0_I1_1__ajusta_postgresql.sql",
				"-- carga\ninsert into cliente values (1, 'Ana');\ninsert into cliente values (2, 'Rui');\n");
	}

	private void escreveVersoes() throws Exception {
		for (String nome : List.of("XXXX1.4.7_B1_1__cria_cliente", "XXXX1.4.7_B1_2__item", "XXXX1.4.7_B1_10__pedido",
				"XXXX1.4.7_I1_1__carga_cliente", "XXXX1.4.8_B1_1__email", "XXXX1.4.8_I1_1__preenche_email", "XXXX1.4.10_B1_1__ajuste")) {
			escreve(nome + ".sql", "select 1;\n");
		}
	}

	@Test
	void primeiraExecucaoCriaSchemaVersionERodaTodosOsScripts() throws Exception {
		escreveCarga();
		assertEquals(0, roda(), saida);
		assertEquals(List.of("1;Ana", "2;Rui"), consulta("select id, nome from cliente order by id"));
		// The description is the part after "__" with underscores turned into spaces.
		// current_version reads t only for the last script run and f for the rest.
		assertEquals(List.of(
				"XXXX1.0.0_B1_1;cria tabela;XXXX1.0.0_B1_1__cria_tabela.sql;" + USUARIO + ";SUCCESS;f",
				"XXXX1.0.0_I1_1;ajusta postgresql;XXXX1.0.0_I1_1__ajusta_postgresql.sql;" + USUARIO + ";SUCCESS;t"),
				consulta("select version, description, script, installed_by, state, current_version"
						+ " from public.schema_version order by version"));
	}

	@Test
	void segundaExecucaoNaoRodaNadaDeNovo() throws Exception {
		escreveCarga();
		assertEquals(0, roda(), saida);
		assertEquals(0, roda(), saida);
		assertEquals(List.of(), executados());
		// Skipped scripts are reported with their names in upper case.
		assertTrue(saida.contains("*** SCRIPT EXECUTADO ANTERIORMENTE: XXXX1.0.0_B1_1__CRIA_TABELA.SQL"), saida);
		assertTrue(saida.contains("*** SCRIPT EXECUTADO ANTERIORMENTE: XXXX1.0.0_I1_1__AJUSTA_POSTGRESQL.SQL"), saida);
		assertEquals(List.of("2"), consulta("select count(*) from cliente"));
	}

	@Test
	void scriptComErroParaARodadaERodaDeNovoDepoisDeCorrigido() throws Exception {
		escreve("XXXX1.0.0_B1_1__cria_tabela.sql", "create table cliente (id integer);\n");
		escreve("XXXX1.0.0_B1_2__carga.sql", "insert into inexistente values (1);\n");
		escreve("XXXX1.0.0_B1_3__outra.sql", "create table outra (id integer);\n");
		// The failing B1_2 stops the run with exit code 1, so B1_3 is never executed.
		assertEquals(1, roda(), saida);
		assertEquals(List.of("XXXX1.0.0_B1_1__cria_tabela.sql", "XXXX1.0.0_B1_2__carga.sql"), executados());
		// The failed row keeps its version and script with a trailing *, so it does not clash with
		// the later successful row.
		assertEquals(List.of("XXXX1.0.0_B1_2*;XXXX1.0.0_B1_2__carga.sql*"),
				consulta("select version, script from public.schema_version where state = ?", "ERROR"));

		escreve("XXXX1.0.0_B1_2__carga.sql", "insert into cliente values (1);\n");
		assertEquals(0, roda(), saida);
		assertEquals(List.of("XXXX1.0.0_B1_2__carga.sql", "XXXX1.0.0_B1_3__outra.sql"), executados());
		// Only one row matches, because the ERROR row's script carries the * suffix.
		assertEquals(List.of("SUCCESS"),
				consulta("select state from public.schema_version where script = ?", "XXXX1.0.0_B1_2__carga.sql"));
	}

	@Test
	void argumentosIncorretosMostramOTemplate() throws Exception {
		// A single argument is too few, so DBManager exits with 1 and prints its usage message.
		assertEquals(1, executa("base"));
		assertTrue(saida.contains("Argumentos incorretos"), saida);
	}

	@Test
	void ordenaPorVersaoDepoisPorTipoEParte() throws Exception {
		escreveVersoes();
		assertEquals(0, roda(), saida);
		assertEquals(List.of("XXXX1.4.7_B1_1__cria_cliente.sql", "XXXX1.4.7_B1_2__item.sql", "XXXX1.4.7_B1_10__pedido.sql",
				"XXXX1.4.7_I1_1__carga_cliente.sql", "XXXX1.4.8_B1_1__email.sql", "XXXX1.4.8_I1_1__preenche_email.sql",
				"XXXX1.4.10_B1_1__ajuste.sql"), executados());
	}

	@Test
	void tagRodaTodosOsScriptsDaTagENenhumDepois() throws Exception {
		escreveVersoes();
		// The tag runs every script of 1.4.7, I1 included, and none from 1.4.8 onward; the last
		// one run becomes the current version.
		assertEquals(0, roda("1.4.7"), saida);
		assertEquals(List.of("XXXX1.4.7_B1_1__cria_cliente.sql", "XXXX1.4.7_B1_2__item.sql", "XXXX1.4.7_B1_10__pedido.sql",
				"XXXX1.4.7_I1_1__carga_cliente.sql"), executados());
		assertEquals(List.of("XXXX1.4.7_I1_1__carga_cliente.sql"),
				consulta("select script from public.schema_version where current_version = ?", true));
	}

	@Test
	void tagQueNenhumArquivoTemTerminaComErro() throws Exception {
		escreveVersoes();
		// An unknown tag fails before any script runs.
		assertEquals(1, roda("9.9.9"), saida);
		assertTrue(saida.contains("Os scripts da Tag 9.9.9"), saida);
		assertFalse(saida.contains("Executar "), saida);
	}
}
