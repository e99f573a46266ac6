package com.sytetor.whatsthelyric;

public final class R
{
    private R() { }
}
