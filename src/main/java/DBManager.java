import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;

/**
 * Runs the SQL scripts of a directory in version order, recording each in public.schema_version so
 * scripts already marked SUCCESS are skipped on later runs.
 */
public class DBManager {
	// Atributos da classe
	// Nome do arquivo de script
	private String nomeArquivo = "";

	//Dados de acesso ao banco BD
	private String tipoBanco;
	private String ipBanco;//IP e Porta do banco
	private String nomeBanco;//Nome da base de dados
	private String usuario; //  usuario de acesso ao banco
	private String senha; //  senha de acesso ao banco
	private String diretorio; // diretorio onde se encontram os scripts
	private String tag="";

	/**
	 * Never returns normally: exits with 0 after the last script, 1 on any argument, connection or
	 * script error.
	 */
	public DBManager(String[] aArgs) {
		System.out.println("******************************************************************************");
		System.out.println("* ,------. ,-----. ,--.   ,--.                                               *");
		System.out.println("* |  .-.  \\|  |) /_|   `.'   |,--,--,--,--, ,--,--.,---. ,---.,--.--.        *");
		System.out.println("* |  |  \\  |  .-.  |  |'.'|  ' ,-.  |      ' ,-.  | .-. | .-. |  .--'        *");
		System.out.println("* |  '--'  |  '--' |  |   |  \\ '-'  |  ||  \\ '-'  ' '-' \\   --|  |           *");
		System.out.println("* `-------'`------'`--'   `--'`--`--`--''--'`--`--.`-  / `----`--'   V.1.3   *");
		System.out.println("*                                                 `---'                      *");
		System.out.println("******************************************************************************");
		validaArgs(aArgs);

		Connection con = null;
		
		try {
			// Conecta com o banco
			tipoBanco = Banco.BANCO_POSTGRES;
			ipBanco = aArgs[0];
			nomeBanco = aArgs[1];
			usuario = aArgs[2];
			senha = aArgs[3];
			diretorio = aArgs[4];
			if(aArgs.length==6) {
				tag = aArgs[5];
			}

			con = getConnection();
			Statement stm = con.createStatement();
			// Verifica se a Tabela Schema_Version existe para o owner passado
			verificaSchemaVersion(stm);

			// Captura todos os arquivos localizados no diretorio informado
			File arquivos[];
			File file = new File(diretorio);
			// listFiles gives null when diretorio is not a readable directory; the sort then
			// throws and the catch below exits with 1.
			arquivos = file.listFiles();
			
			// Ordena a entrada por versao, cada numero como inteiro (1.4.9 antes de 1.4.10), e depois por Nome
			Arrays.sort(arquivos, this::comparaVersao);

			// Verifica se há scripts com a tag informada
			verificaVersao(arquivos);
			
			// Ordena a entrada conforme regras RM 
			ordenaVersao(arquivos);

			// Le e executa os arquivos de scripts
			controlaExecucao(stm,arquivos);

		} catch (Exception e) {
			// nomeArquivo names the last script started, or is empty if the failure came before
			// any.
			System.out.println(nomeArquivo + " " + e.toString());		
	        System.exit(1);
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
				System.out.println(e.getMessage());		
		        System.exit(1);
			}

		}
		System.out.println("******************************************************************************");
		System.out.println("***                       Fim da Execucao dos Scripts                      ***");
		System.out.println("******************************************************************************");
		System.exit(0);

	}
	private void validaArgs(String[] aArgs) {
		if (aArgs.length == 5 || aArgs.length == 6) {
		} else {
			printErro();
			System.exit(1);
		}
		
	}
	/**
	 * Names are expected as four leading characters, the tag, then
	 * "_part_number__description.sql", e.g. "XXXX1.4.8_B1_2__cria_tabela.sql". After every swap
	 * the scan restarts, until a pass makes none. Fewer than three "_" parts or a non-numeric
	 * third part throws and ends the run.
	 */
	private void ordenaVersao(File[] arquivos) {
		int indice = 0;
		// Ordena a entrada conforme regras RM 
		// 1. Ordena por versao ( Major, Minor e Micro)
		// 2. Ordena por Tipo na mesma versão (B - DDL e I - DML)
		// 3. Ordena as alterações de DDL ascendentemente por alteração de versão B1 antes de B2.
		if (arquivos.length > 1) {
			indice++;
			int tamanho = arquivos.length;
			// Ordena as versões conforme as convenções do RM
			// AxyBz_w A: Major (1, 2, 3..), x: Minor (1, 2, 3...), y Micro (0, 1, 2...),
			// z DDL (1, 2, 3,...), B DML (1, 2, 3...), w: alteração major (1, 2, 3...)
			while (indice < tamanho) {
				// The directory is cut by length, so a leading separator stays in part 0, the
				// version; parts 1 and 2 are compared only between files of the same version.
				String[] partesAtual = arquivos[indice].toString().substring(diretorio.length()).split("_");
				String[] partesAnterior = arquivos[indice - 1].toString().substring(diretorio.length()).split("_");
				// fgTroca 2 vetoes a swap and 1 forces one: when one part is a prefix of the other
				// (B1 and B10) the shorter goes first; otherwise the common-length prefixes
				// decide.
				int fgTroca = 0;
				
				// Caso B1,B2,B3
				if (partesAtual[1].length() > partesAnterior[1].length()) {
					if (partesAtual[1].substring(0, partesAnterior[1].length()).equals(partesAnterior[1])) {
						fgTroca = 2;
					} else {
						if (partesAtual[1].substring(0, partesAnterior[1].length()).compareTo(partesAnterior[1]) < 0) {
							fgTroca = 1;
						} else {
							fgTroca = 2;
						}
					}
				} else {
					if (partesAtual[1].length() < partesAnterior[1].length()) {
						if (partesAnterior[1].substring(0, partesAtual[1].length()).equals(partesAtual[1])) {
							fgTroca = 1;
						} else {
							if (partesAnterior[1].substring(0, partesAtual[1].length())
									.compareTo(partesAtual[1]) < 0) {
								fgTroca = 2;
							} else {
								fgTroca = 1;
							}
						}
					}
				}
			// Troca se o atual deve vir antes do anterior e reinicia a varredura
				if (partesAtual[0].equals(partesAnterior[0]) && (Integer.parseInt(partesAtual[2]) < Integer.parseInt(partesAnterior[2])
						&& partesAtual[1].toUpperCase().compareTo(partesAnterior[1].toUpperCase()) == 0
						|| partesAtual[1].toUpperCase().compareTo(partesAnterior[1].toUpperCase()) < 0
						|| fgTroca == 1)) {
					// Otherwise swaps when the current part sorts lower case-insensitively, or the
					// same part has a lower number, compared as integers so 2 precedes 10.
					if (fgTroca != 2) {
						File flaux = arquivos[indice];
						arquivos[indice] = arquivos[indice - 1];
						arquivos[indice - 1] = flaux;
						indice = 0;
					}
				}
				indice++;
			}
		}
		
	}
	// A tag (versao) fica entre os quatro caracteres iniciais e o primeiro "_", ex.: 1.4.10
	private String tagDoArquivo(String nome) {
		return nome.substring(4, nome.substring(4).indexOf("_")+4);
	}
	/**
	 * Compares the tags number by number; a non-numeric component throws and ends the run.
	 */
	private int comparaVersao(File arquivoA, File arquivoB) {
		String[] numerosA = tagDoArquivo(arquivoA.getName()).split("\\.");
		String[] numerosB = tagDoArquivo(arquivoB.getName()).split("\\.");
		for (int i = 0; i < numerosA.length && i < numerosB.length; i++) {
			int comparacao = Integer.compare(Integer.parseInt(numerosA[i]), Integer.parseInt(numerosB[i]));
			if (comparacao != 0)
				return comparacao;
		}
		return arquivoA.compareTo(arquivoB);
	}
	private void controlaExecucao(Statement stm, File[] arquivos) throws SQLException {
		int i=0;
		boolean fgEncontrouTag=false; //Flag que controla se encontrou a TAG exigida para encerrar o processameto

		boolean executado = true;
		StringBuffer sql = new StringBuffer();
		ResultSet rs = null;
		BufferedReader br = null;
		String versao = "";
		File arquivo=null;

		StringBuffer script = new StringBuffer();
		File fScript=null;

		// Clears the flag on all rows; only rows matching the last examined version get it back at
		// the end.
		stm.execute(getSql("update public.schema_version set current_version = false"));
		
		int total = arquivos.length;
		for (i = 0; i < total; i++) {
			sql.delete(0, sql.length());
			script.delete(0, script.length());
			System.out.println(arquivos[i].toString());
			arquivo = arquivos[i];
			
			nomeArquivo = arquivo.getName();

			//Verifica Versao se deve continuar
			String tagScript=tagDoArquivo(nomeArquivo);
			// With a tag, files before it and all files carrying it run; the first later file with
			// another tag stops the loop before versao is taken. Without a tag every file runs.
			if(tag.length() != 0 && tagScript.equals(tag)) {
				fgEncontrouTag=true;
			} else if(fgEncontrouTag) {
				break;
			}

			// A name without "__" makes substring throw, ending the run with exit code 1.
			versao = nomeArquivo.substring(0, nomeArquivo.indexOf("__"));
			// e.g. "cria_tabela.sql" becomes "cria tabela".
			String dscScript = nomeArquivo.substring(nomeArquivo.indexOf("__") + 2).replaceAll("_", " ").replace(".sql", "");
		
			
			// Failed runs are stored with "*" after the name, so they never match this suffix test
			// and the script is tried again.
			sql.append(getSql("Select script, version from public.schema_version where STATE = 'SUCCESS' and script like '%"
					+ escapaTexto(arquivo.getName()) + "'"));
			rs = stm.executeQuery(sql.toString());
			if (rs.next() == false) {
				executado = false;
			} else {
				executado = true;
			}
			if (!executado) {
				System.out.println("Executar " + arquivo.getName());

				// Le o scripts e executa
				fScript = new File(diretorio+'/'+nomeArquivo);
				// A listed file that is gone exits with 1 without recording anything.
				if(!fScript.exists()) {
					System.exit(1);
				}
				Date inicio = new Date();
				try {
					br = new BufferedReader(new FileReader(diretorio+'/'+nomeArquivo));
					// script is filled by the dialect reader; its length afterwards becomes the
					// checksum.
					executaSql(script, br, stm);
				} catch (Exception e) {
					System.out.println("*** ERRO: SCRIPT " + nomeArquivo.toUpperCase() + ": " + e.toString());
					// registraErro exits the program itself.
					registraErro(stm, arquivo, script, versao, dscScript);
		            
		            System.out.println(e.toString());	
		            System.exit(1);
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						System.out.println(e.getMessage());		
				        System.exit(1);
					}
				}
				// Recorded only when the whole file ran without error.
				registraExecucao(stm, script, versao, dscScript, inicio);
			} else {
				System.out.println("*** SCRIPT EXECUTADO ANTERIORMENTE: " + nomeArquivo.toUpperCase());
			}
		}

		// If no row has this version, no row ends up flagged current.
		stm.execute(getSql("update public.schema_version set current_version = true where version = '" + escapaTexto(versao) + "'"));	
		
	}
	/**
	 * Values are positional and must follow the column order created in verificaSchemaVersion;
	 * version is the primary key, so two files with the same version cannot both be recorded.
	 */
	private void registraExecucao(Statement stm, StringBuffer script, String versao, String dscScript,
			Date inicio) throws SQLException {
		// registra Execucao
		Date fim = new Date();
		// Wall-clock milliseconds from before reading the file, e.g. 1200 for a 1.2 s run.
		long executionTime = fim.getTime() - inicio.getTime();
		stm.execute(getSql("insert into public.schema_version values('" + escapaTexto(versao) + "','" + escapaTexto(dscScript) + "','SQL','"
				+ escapaTexto(nomeArquivo) + "'," + script.length() + ",'" + escapaTexto(usuario) + "'," + "now(),"
				+ executionTime + ",'SUCCESS',false)"));
		System.out.println("*** SCRIPT EXECUTADO COM SUCESSO: " + nomeArquivo.toUpperCase() + " em "
				+ executionTime + " ms");
	}
	/**
	 * The "*" suffix keeps the error row clear of the success row's key and of the success lookup;
	 * the delete drops an earlier error row for the same file so the insert does not collide.
	 */
	private void registraErro(Statement stm, File arquivo, StringBuffer script, String versao, String dscScript) throws SQLException {
		stm.execute(getSql("delete from public.schema_version where version = '" + escapaTexto(versao) + "*' and script = '"
				+ escapaTexto(arquivo.getName()) + "*'"));
		stm.execute(getSql(" insert into public.schema_version values('" + escapaTexto(versao) + "*','" + escapaTexto(dscScript)
				+ "','SQL','" + escapaTexto(nomeArquivo) + "*'," + script.length()
				+ ",'" + escapaTexto(usuario) + "'," + "now()," + 0 + ",'ERROR',false)"));
		
        System.exit(1);
	}
	/**
	 * Without a tag nothing is checked. The tag must start at index 5 after diretorio is cut off,
	 * i.e. after one separator and four leading characters, so diretorio is expected without a
	 * trailing separator.
	 */
	private void verificaVersao(File[] arquivos) {
		// Verifica se há scripts com a TAG informada
		int i=0;
		boolean fgVersaoPresenteNosScripts=false;
		if(!tag.equalsIgnoreCase("")) {
			int total = arquivos.length;
			for (i = 0; i < total; i++) {
				if(arquivos[i].toString().substring(diretorio.length())
						.indexOf(tag+"_")==5)
				{
					fgVersaoPresenteNosScripts=true;
				}
			}
			if(!fgVersaoPresenteNosScripts) {
				System.out.println("Os scripts da Tag "+tag+" n\u00c3\u00a3o foram encontrados na pasta "+diretorio);
		        System.exit(1);
			}
		}
		
	}
	/**
	 * Creates the history table on first run; the existence query comes from the dialect.
	 */
	private void verificaSchemaVersion(Statement stm) throws Exception
	{
		ResultSet rs = null;
		StringBuffer sql = new StringBuffer();
        sql.append(getQuerySchemaVersion());
        rs = stm.executeQuery(sql.toString());
        if (rs.next() == false) {
	        sql = new StringBuffer();
	        sql.append(" CREATE TABLE public.schema_version");
	        sql.append(" (");
	        sql.append(" \tversion character varying(20) NOT NULL,");
	        sql.append("\tdescription character varying(100),");
	        sql.append("   type character varying(10) NOT NULL,");
	        sql.append("   script character varying(200) NOT NULL,");
	        sql.append("   checksum integer,");
	        sql.append("   installed_by character varying(30) NOT NULL,");
	        sql.append("   instaled_on timestamp without time zone DEFAULT now() ,");
	        sql.append("   execution_time integer,");
	        sql.append("   state character varying(15) NOT NULL,");
	        sql.append("   current_version boolean NOT NULL,");
	        sql.append("   CONSTRAINT schema_version_primary_key PRIMARY KEY (version ),");
	        sql.append("   CONSTRAINT schema_version_script_unique UNIQUE (script )");
	        sql.append(" )");
	        sql.append(" WITH (");
	        sql.append("   OIDS=FALSE");
	        sql.append(" );");

	        stm.execute(getSql(sql.toString()));
	        
	        sql = new StringBuffer();
	        // Gives the new table to the connecting user.
	        sql.append(" ALTER TABLE public.schema_version OWNER TO "+usuario);

	        stm.execute(getSql(sql.toString()));
	        
        }
		
	}
	private void printErro() {
		System.out.println("Argumentos incorretos\n");
		System.out.println("Template:");
		System.out.println(
				"java -Dfile.encoding=<codificacao> -jar DBManager.jar <IP>:<Porta> <Base de dados> <Usuario> <Senha> <Caminho> <Tag>\n");
		System.out.println("<IP>: endereco IP do banco de dados");
		System.out.println("<Porta>: porta de acesso do banco de dados");
		System.out.println("<Base de dados>: nome da base de dados");
		System.out.println("<Usuario>: usuario de acesso ao banco de dados");
		System.out.println("<Senha>: senha de acesso ao banco de dados");
		System.out.println("<Caminho>: caminho onde encontram-se os scripts a serem executados");
		System.out.println("<Tag> (Opcional): limitar a execucao dos scripts ate a tag informada. Ex: 1.4.8");
		System.out.println("\nExemplo");
		System.out.println(
				"java -jar DBManager.jar 10.0.0.1:5432 pje_1grau pje_user pje_senha /tmp/scripts");
        
	}
	// Programa Principal
	public static void main(String[] aArgs) {
		new DBManager(aArgs);
	}
	/**
	 * Every statement passes through the dialect rewrite; a new Banco is built on each call.
	 */
	private String getSql(String sql)
	{
		return Banco.Tipo.valueOf(tipoBanco).getBanco().getParametro(sql);
	}

	// Duplica aspas simples para uso seguro dentro de literais SQL
	private String escapaTexto(String texto)
	{
		// null passes through unchanged.
		if (texto == null)
			return texto;
		return texto.replace("'", "''");
	}

	private Connection getConnection()
			throws SQLException, ClassNotFoundException
	{
		return Banco.Tipo.valueOf(tipoBanco).getBanco().getConnection(ipBanco,nomeBanco,usuario,senha);
	}
    private String getQuerySchemaVersion() {
        return Banco.Tipo.valueOf(tipoBanco).getBanco().getQuerySchemaVersion();
    }

    private void executaSql(StringBuffer script, BufferedReader br, Statement stm)
            throws IOException, SQLException {
        Banco.Tipo.valueOf(tipoBanco).getBanco().executaSQL(script, br, stm);
    }

}
