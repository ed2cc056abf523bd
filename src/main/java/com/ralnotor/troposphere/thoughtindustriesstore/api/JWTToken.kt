package com.ralnotor.troposphere.thoughtindustriesstore.api

import com.ralnotor.troposphere.thoughtindustriesstore.Mod
import com.ralnotor.troposphere.utils.Utils

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys

// Signed token carrying the client id, valid for 240 seconds
fun generateToken(mod: Mod): String =
    Jwts.builder()
        .setPayload(
            Utils.json(
                "clientId", mod.hmApiClientId,
                "exp", System.currentTimeMillis() / 1000 + 240,
            ).toString(),
        )
        .signWith(Keys.hmacShaKeyFor(mod.hmApiSecret.toByteArray()))
        .compact()
