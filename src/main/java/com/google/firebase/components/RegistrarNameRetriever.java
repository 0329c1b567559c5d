/*
 * Declares one lookup that maps a context object to an untyped List.
 */
package com.google.firebase.components;

import java.util.List;

interface RegistrarNameRetriever {
    List retrieve(Object context);
}
