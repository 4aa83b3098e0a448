package net.selnelia.domain;

/**
 * The user that RestService.createUser sends; the server answers with the id it gave it.
 */
public class User {

    private Long id;

    public Long getId() {
        return id;
    }
}
