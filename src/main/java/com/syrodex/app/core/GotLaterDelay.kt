package com.syrodex.app.core
