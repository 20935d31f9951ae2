package com.intellij.openapi
