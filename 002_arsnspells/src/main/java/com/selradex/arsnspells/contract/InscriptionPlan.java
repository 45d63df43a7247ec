package com.selradex.arsnspells.contract;

/**
 * What an inscription will do: how many of the source it consumes and how many carriers it produces, with
 * "ok" or the reason it is refused.
 */
public record InscriptionPlan(InscriptionSourceKind source, InscriptionSourceKind target, int consumed,
                              int produced, String reason) {}
