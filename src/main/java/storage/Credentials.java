package storage;

public class Credentials {

    public String username, password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
