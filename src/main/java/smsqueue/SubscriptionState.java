package smsqueue;

/** Resultado de la verificación de la suscripción de la empresa. */
public enum SubscriptionState {
    VIGENTE,
    NO_VIGENTE,
    SIN_VERIFICAR
}
