package fr.welmevio.solemwf.com;

/** Evénement EventBus: l'utilisateur s'est connecté ou déconnecté ("user" et "token" ont changé). */
public class UserEvent {
}
