package evo.systems.security;

public interface SealedInit {
    void run();
}
