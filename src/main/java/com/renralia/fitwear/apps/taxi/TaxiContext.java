/*
 * Public fields only; nothing in this class fills, checks or reads them.
 */
package com.renralia.fitwear.apps.taxi;

/**
 * The one-box taxi message from the watch: its status, error text and step.
 */
public class TaxiContext {
    public String status;
    public String errorMessage;
    public int step;
}
