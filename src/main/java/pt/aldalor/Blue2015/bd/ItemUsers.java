/*
 * Holds one user as strings, with a getter and a setter per field and no checks.
 */
package pt.aldalor.Blue2015.bd;

/**
 * Utilizador (amigo ou público) guardado na tabela USERS.
 */
public class ItemUsers {

	/**
	 * The id is text. The database tests look users up by it and expect an unknown id to give an
	 * item whose other fields are all null.
	 */
	private String id;
	private String name;
	private String email;
	private String funcao;
	private String especialidade;
	private String hospital;
	private String morada;
	private String telefone;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getFuncao() { return funcao; }
	public void setFuncao(String funcao) { this.funcao = funcao; }
	public String getEspecialidade() { return especialidade; }
	public void setEspecialidade(String especialidade) { this.especialidade = especialidade; }
	public String getHospital() { return hospital; }
	public void setHospital(String hospital) { this.hospital = hospital; }
	public String getMorada() { return morada; }
	public void setMorada(String morada) { this.morada = morada; }
	public String getTelefone() { return telefone; }
	public void setTelefone(String telefone) { this.telefone = telefone; }
}
